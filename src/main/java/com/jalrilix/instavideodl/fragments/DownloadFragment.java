/*
 * Takes a post link typed or pasted by the user, finds direct .jpg and .mp4 links in that page's
 * HTML, and downloads the one the user picks into the InstagramDownloader folder on external
 * storage. The download button either pulls the link straight out of the text or loads the text in
 * an off-screen WebView until a redirect reaches a post URL. Both routes end in
 * showDownloadOptions, which fetches the HTML on a worker thread and posts the choice dialog back
 * through handler. DownloadTask then streams the file, reports percent progress to the static
 * progressDialog and offers to open the result. progressDialog must be created in
 * onActivityCreated before any DownloadTask runs, and fileName carries the latest download's name
 * from downloadFile to the view action in showResult.
 */
package com.jalrilix.instavideodl.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalrilix.instavideodl.MainActivity;
import com.jalrilix.instavideodl.R;
import com.jalrilix.instavideodl.utils.ClipboardHelper;
import com.jalrilix.instavideodl.utils.HtmlFetcher;
import com.jalrilix.instavideodl.utils.ImageLoader;
import com.jalrilix.instavideodl.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadFragment extends SherlockFragment
{
	private View fragmentView;
	/**
	 * Static, so it is shared by every instance of this fragment, and each onActivityCreated
	 * replaces it with a dialog bound to the current activity.
	 */
	static DownloadProgressDialog progressDialog;
	/**
	 * Written by downloadFile from the last path segment of the URL and read later when the user
	 * asks to view the file, so it always names the most recent download.
	 */
	String fileName;
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the fragment and is
	 * used to run dialog updates from background threads.
	 */
	Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		fragmentView = inflater.inflate(R.layout.insta_fragment_download_tab,
				container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// progress dialog
		progressDialog = new DownloadProgressDialog(getActivity());
		// The dialog can't be dismissed by the user while a download runs; showResult closes it.
		progressDialog.setCancelable(false);

		// edit text url
		final EditText urlField = (EditText) fragmentView
				.findViewById(R.id.etUrl);
		// Prefills the field from MainActivity.sharedUrl only when that value is set.
		if (MainActivity.sharedUrl != null)
			urlField.setText(MainActivity.sharedUrl);

		// paste button
		Button pasteBtn = (Button) fragmentView.findViewById(R.id.btnPaste);
		pasteBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				urlField.setText(ClipboardHelper.getClipboardText(getActivity()));
			}
		});

		// open instagram app
		Button openInstagramAppBtn = (Button) fragmentView
				.findViewById(R.id.btnOpenInstagramApp);
		openInstagramAppBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				try
				{
					// getLaunchIntentForPackage returns null when the app isn't installed, so
					// setComponent then throws and the catch below shows the toast.
					Intent pIntent = getActivity().getPackageManager()
							.getLaunchIntentForPackage(
									"com.instagram.android");
					pIntent.setComponent(new ComponentName(
							"com.instagram.android",
							"com.instagram.android.activity.UrlHandlerActivity"));
					pIntent.setData(Uri
							.parse("https://instagram.com/p/4nCb_RsdKj/"));
					startActivity(pIntent);
				} catch (Exception e)
				{

					Toast.makeText(
							getActivity(),
							"Can not open Istagram App, make sure that Instagram is installed.",
							Toast.LENGTH_LONG).show();

				}

			}
		});

		// rate app button
		Button rateAppBtn = (Button) fragmentView.findViewById(R.id.btnRateApp);
		rateAppBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// If no app handles market: links, startActivity throws, and the failure is only
				// logged.
				Uri uri = Uri.parse("market://details?id="
						+ getActivity().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(intent);
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.e("MainActivity.btnRateApp", e.toString());
				}
			}
		});

		// progress bar
		final ProgressBar progressBar = (ProgressBar) fragmentView
				.findViewById(R.id.progressBar1);
		// download button
		Button downloadBtn = (Button) fragmentView
				.findViewById(R.id.btnDownload);
		downloadBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				String url = urlField.getText().toString().trim();

				// Blank input, including input that is only spaces, is ignored.
				if (!url.equals(""))
				{
					// Extract posting url from shared content
					if (url.contains("instagram.com/p/"))
					{
						// When the text holds several links, only the first match is used.
						ArrayList<String> urls = extractUrls(url);
						url = urls.get(0);
						showDownloadOptions(url);
					} else
					{
						// Other links are loaded in a WebView that is never attached to the
						// layout, and onPageStarted watches each navigation and redirect. The
						// spinner hides when any page finishes loading.
						progressBar.setVisibility(View.VISIBLE);
						final WebView webView = new WebView(getActivity());
						webView.loadUrl(url);
						webView.setWebViewClient(new WebViewClient()
						{
							@Override
							public void onPageFinished(WebView view, String url)
							{
								super.onPageFinished(view, url);
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onPageStarted(WebView view,
									String url, Bitmap favicon)
							{
								// Once a redirect reaches a post URL, the options dialog opens and
								// loading stops, so the post page itself is never rendered.
								if (url.contains("instagram.com/p"))
								{
									showDownloadOptions(url);
									webView.stopLoading();
								} else
									super.onPageStarted(view, url, favicon);
							}
						});
					}
				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	ArrayList<String> extractUrls(String input)
	{
		ArrayList<String> result = new ArrayList<String>();
		String regex = "\\(?\\b(https?://|www[.]|instagram[.]com/)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
		Pattern urlPattern = Pattern.compile(regex);
		Matcher matcher = urlPattern.matcher(input);
		while (matcher.find())
		{
			String urlStr = matcher.group();
			if (urlStr.startsWith("(") && urlStr.endsWith(")"))
			{
				char[] urlCharArray = urlStr.toCharArray();
				char[] trimmedChars = new char[urlCharArray.length - 2];
				System.arraycopy(urlCharArray, 1, trimmedChars, 0,
						urlCharArray.length - 2);
				urlStr = new String(trimmedChars);
			}
			result.add(urlStr);
		}
		return result;
	}

	/**
	 * Shows a spinner, fetches the page HTML on a new thread, takes the first .mp4 link and the
	 * first .jpg link in page order, and then builds the choice dialog on the handler's thread.
	 * The spinner is closed either way. When neither link is found, no dialog appears.
	 */
	private void showDownloadOptions(final String url)
	{

		final ProgressDialog linkProgress = new ProgressDialog(getActivity());
		linkProgress.setMessage(getActivity().getString(
				R.string.generating_download_links));
		linkProgress.show();
		final ImageLoader imgLoader = new ImageLoader(getActivity()
				.getApplicationContext());
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				// This network call runs on the worker thread, off the main thread.
				final String htmlContent = HtmlFetcher.fetchHtml(url);

				// A match stops at quotes, spaces and tag brackets, so it stays within one link
				// even when the page holds several links on one line.
				Pattern pattern = Pattern.compile("http[^\"'\\s<>]*[.]mp4");
				Matcher matcher = pattern.matcher(htmlContent);

				String video = null, image = null;
				if (matcher.find())
				{
					video = matcher.group();

				}

				pattern = Pattern.compile("http[^\"'\\s<>]*[.]jpg");
				matcher = pattern.matcher(htmlContent);
				if (matcher.find())
				{
					image = matcher.group();

				}

				// Copied into final locals so the Runnable posted below can capture them.
				final String videoUrl = video;
				final String imageUrl = image;
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (imageUrl != null || videoUrl != null)
						{
							LayoutInflater inflater = getActivity()
									.getLayoutInflater();
							View view = inflater.inflate(
									R.layout.insta_dialog_download_select,
									null);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setView(view);

							final AlertDialog dialog = builder.create();
							dialog.show();

							// Each section of the dialog is made visible only when its link was
							// found, so the dialog can offer the image, the video or both.
							if (imageUrl != null)
							{
								view.findViewById(R.id.llImage)
										.setVisibility(View.VISIBLE);

								ImageView imgThumb = (ImageView) view
										.findViewById(R.id.ivImageThumb);
								imgLoader.displayImage(imageUrl, imgThumb);

								Button downloadBtn = (Button) view
										.findViewById(R.id.btnDownloadImage);
								downloadBtn
										.setOnClickListener(new View.OnClickListener()
										{

											@Override
											public void onClick(View v)
											{
												// A fresh DownloadTask is made on each click because
												// an AsyncTask instance can be executed only once.
												new DownloadTask()
														.execute(imageUrl);
												dialog.cancel();
											}
										});
							}

							if (videoUrl != null)
							{
								view.findViewById(R.id.llVideo)
										.setVisibility(View.VISIBLE);

								ImageView imgThumb = (ImageView) view
										.findViewById(R.id.ivVideoThumb);
								imgLoader.displayImage(imageUrl, imgThumb);

								Button downloadBtn = (Button) view
										.findViewById(R.id.btnDownloadVideo);
								downloadBtn
										.setOnClickListener(new View.OnClickListener()
										{

											@Override
											public void onClick(View v)
											{
												new DownloadTask()
														.execute(videoUrl);
												dialog.cancel();
											}
										});

							}

						}
						linkProgress.cancel();
					}
				});

			}
		}).start();

	}

	/**
	 * AsyncTask callbacks delegate to the methods below: onPreExecute shows progressDialog,
	 * doInBackground calls downloadFile, onProgressUpdate calls updateProgress and onPostExecute
	 * calls showResult. The result string is null on success and the error text on failure.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... urls)
		{
			return downloadFile(urls);
		}

		@Override
		protected void onPostExecute(String error)
		{
			showResult(error);
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			updateProgress(progress);
		}

		/**
		 * Returns null on success, or the exception's text when the download failed.
		 */
		protected String downloadFile(String... urls)
		{
			try
			{
				URL url = new URL(urls[0]);

				// This connection is used only to read the content length, which is -1 when the
				// server doesn't send one. The bytes are then read through a second request made
				// by url.openStream().
				URLConnection ucon = url.openConnection();
				ucon.setRequestProperty("http.useragent",
						"Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");
				ucon.addRequestProperty("http.useragent",
						"Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");

				ucon.connect();
				final int contentLength = ucon.getContentLength();
				// Posted through handler because downloadFile runs on the AsyncTask's worker
				// thread.
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{

						progressDialog.setTotalSize(contentLength);
					}
				});

				// Input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream());
				// The mkdirs result is ignored. If the folder still doesn't exist, the
				// FileOutputStream constructor throws and the catch turns that into an error
				// result.
				new File(Environment.getExternalStorageDirectory()
						+ File.separator + "InstagramDownloader").mkdirs();
				fileName = urls[0].substring(urls[0].lastIndexOf('/') + 1,
						urls[0].length());
				// Output stream to write file
				OutputStream output = new FileOutputStream(
						Environment.getExternalStorageDirectory()
								+ File.separator + "InstagramDownloader"
								+ File.separator + fileName);

				// Reads up to 1024 bytes at a time, and each chunk is written as soon as it is
				// read.
				byte[] data = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					total += count;
					// Percent of contentLength; total is a long so total * 100 cannot overflow
					// int, e.g. 512 of 2048 bytes gives 25.
					// Skipped when the server sends no length (-1).
					if (contentLength > 0)
						publishProgress((int) (total * 100 / contentLength));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// Tells the media scanner to scan the new file so it shows up in gallery apps.
				getActivity()
						.sendBroadcast(
								new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
										.parse("file://"
												+ Environment
														.getExternalStorageDirectory()
												+ java.io.File.separator
												+ "InstagramDownloader"
												+ java.io.File.separator + fileName)));
			} catch (Exception e)
			{
				// Any failure during connect, read or write ends the task with the exception's
				// text, which showResult treats as a failed download.
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		/**
		 * Closes the progress dialog and offers to open the downloaded file in an image or video
		 * viewer, or says that the download failed.
		 */
		protected void showResult(String error)
		{
			super.onPostExecute(error);
			try
			{
				// The progress dialog is closed before either outcome is shown.
				progressDialog.cancel();
				if (error != null)
				{
					Toast.makeText(getActivity(), R.string.download_failed,
							Toast.LENGTH_LONG).show();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.done_downloading);
				builder.setMessage(R.string.done_downloading_msg);
				builder.setIcon(R.drawable.success_icon);
				builder.setPositiveButton(R.string.view_downloaded_item,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								handler.post(new Runnable()
								{

									@Override
									public void run()
									{
										try
										{
											File file = new File(
													Environment
															.getExternalStorageDirectory()
															+ File.separator
															+ "InstagramDownloader"
															+ File.separator
															+ fileName);
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											// The type depends only on whether ".jpg" appears
											// anywhere in the name; every other file is opened as
											// video.
											if (fileName.contains(".jpg"))
												intent.setDataAndType(
														Uri.fromFile(file),
														"image/*");
											else
												intent.setDataAndType(
														Uri.fromFile(file),
														"video/*");
											getActivity()
													.startActivity(intent);
										} catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});
								dialog.dismiss();
							}
						});

				builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.show();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the main thread before doInBackground starts, so the dialog is visible from
			// the first byte.
			progressDialog.show();
		}

		/**
		 * values[0] is the percent computed in downloadFile, between 0 and 100 when the content
		 * length is known.
		 */
		protected void updateProgress(final Integer... values)
		{
			super.onProgressUpdate(values);
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					progressDialog.updateProgress(values[0]);
				}
			});

		}
	}

}
