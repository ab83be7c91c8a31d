package com.jalrilix.instavideodl.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilix.instavideodl.DownloadProgressDialog;
import com.jalrilix.instavideodl.MainActivity;
import com.jalrilix.instavideodl.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The DOWNLOAD POST tab. Pages and media come from a local server that the JVM's proxy settings
 * point the app's www.instagram.com links at.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest
{
	/**
	 * A link without a scheme, so the app has to request it over plain http, which the proxy
	 * settings send to the /p/post/ context.
	 */
	static final String POST = "www.instagram.com/p/post/";
	HttpServer server;
	byte[] image;
	/**
	 * 5 KB of the byte 7; the finished size line reads 5/5 for this body, and 3/3 for the 3 KB
	 * image.
	 */
	byte[] video = new byte[5 * 1024];
	MainActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// The field is static and outlives each activity, so a link from an earlier test's intent
		// is cleared before every test.
		MainActivity.sharedUrl = null;
		// A real PNG, padded to 3 KB, served under a .jpg name.
		image = Arrays.copyOf(Files.readAllBytes(Paths.get("src/main/res/drawable/success_icon.png")), 3 * 1024);
		Arrays.fill(video, (byte) 7);
		// Port 0 lets the system pick a free port; it is read back below for the proxy port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Minified: every link on one line.
		server.createContext("/p/post/", serve(("<a href=\"http://www.instagram.com/\">home</a>"
				+ "<img src=\"http://www.instagram.com/m/a.jpg\"><video src=\"http://www.instagram.com/m/b.mp4\">").getBytes()));
		// No context serves /m/gone.jpg, so downloading this page's image fails.
		server.createContext("/p/broken/", serve("<img src=\"http://www.instagram.com/m/gone.jpg\">".getBytes()));
		server.createContext("/p/empty/", serve("<p>no media</p>".getBytes()));
		server.createContext("/m/a.jpg", serve(image));
		server.createContext("/m/b.mp4", serve(video));
		server.start();
		// From here every plain-http connection in the JVM goes to the local server whatever its
		// host; https uses separate properties and would not come here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static HttpHandler serve(final byte[] body)
	{
		return exchange -> {
			// A fixed length is sent before the body, so clients get a Content-Length equal to the
			// body size.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Gives up after 1000 tries of 10 ms, about ten seconds, and then the assert below fails
		// the test.
		for (int i = 0; i < 1000 && !done.call(); i++)
		{
			Thread.sleep(10);
			// Runs what other threads posted to the main looper meanwhile, such as a loaded
			// thumbnail; without it those tasks would stay queued and the condition might never
			// turn true.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	void start(Intent intent)
	{
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	EditText urlField()
	{
		return (EditText) activity.findViewById(R.id.etUrl);
	}

	/** Types a link, taps Download and waits for the link progress to close; the latest dialog. */
	Dialog tapDownload(String link) throws Exception
	{
		urlField().setText(link);
		activity.findViewById(R.id.btnDownload).performClick();
		// Tapping Download must show a ProgressDialog at once while the link is handled; the cast
		// fails the test otherwise.
		final ProgressDialog linkProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !linkProgress.isShowing());
		// Either the dialog that opened after the progress one, or the progress dialog itself when
		// nothing new opened.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sharedLinkPrefillsTheUrlField()
	{
		start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Look at https://www.instagram.com/p/abc/ now"));
		// Only the link is taken from the shared text, not the words around it.
		assertEquals("https://www.instagram.com/p/abc/", urlField().getText().toString());

		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/p/xyz/")));
		assertEquals("http://instagram.com/p/xyz/", urlField().getText().toString());

		// A share without a link changes nothing, so the field still shows the link from the VIEW
		// intent above, even in this new activity.
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link"));
		assertEquals("http://instagram.com/p/xyz/", urlField().getText().toString());
	}

	@Test
	public void pasteFillsTheUrlFieldFromTheClipboard()
	{
		start(new Intent());
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("link", POST));
		activity.findViewById(R.id.btnPaste).performClick();
		assertEquals(POST, urlField().getText().toString());
	}

	@Test
	public void openInstagramUsesItsUrlHandlerOrSaysItIsMissing()
	{
		start(new Intent());
		// Nothing resolves the Instagram launcher intent yet, so the tap can only show the toast.
		activity.findViewById(R.id.btnOpenInstagramApp).performClick();
		assertEquals("Can not open Istagram App, make sure that Instagram is installed.",
				ShadowToast.getTextOfLatestToast());

		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.instagram.android";
		launcher.activityInfo.name = "com.instagram.android.Main";
		// Registering a launcher for the Instagram package makes the app treat it as installed;
		// the started intent then targets its UrlHandlerActivity with a fixed post link.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), launcher);
		activity.findViewById(R.id.btnOpenInstagramApp).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android.activity.UrlHandlerActivity", started.getComponent().getClassName());
		assertEquals("https://instagram.com/p/4nCb_RsdKj/", started.getDataString());
	}

	@Test
	public void rateAppOpensTheMarketPage()
	{
		start(new Intent());
		activity.findViewById(R.id.btnRateApp).performClick();
		assertEquals("market://details?id=com.jalrilix.instavideodl",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void postLinkDownloadsTheChosenImageAndVideo() throws Exception
	{
		start(new Intent());
		// Image, then video, on the same activity, each through its own choice dialog.
		download(R.id.btnDownloadImage, "a.jpg", image, "3/3", "image/*");
		download(R.id.btnDownloadVideo, "b.mp4", video, "5/5", "video/*");
		// Entry 0 is the scan broadcast of the first download, so it names a.jpg.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/a.jpg")),
				scan.getData());
	}

	@Test
	public void postLinkWithPlainHttpOrNoSchemeFindsItsMedia() throws Exception
	{
		start(new Intent());
		for (String link : new String[] { "http://instagram.com/p/post/", "instagram.com/p/post/" })
			assertTrue(tapDownload(link).findViewById(R.id.llVideo).isShown());
	}

	@Test
	public void failedDownloadSaysSoInsteadOfDone() throws Exception
	{
		start(new Intent());
		tapDownload("www.instagram.com/p/broken/").findViewById(R.id.btnDownloadImage).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// The closed progress dialog is still the latest, so no finished dialog opened after it,
		// and a toast reports the failure instead.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	void download(int button, String name, byte[] body, String size, String type) throws Exception
	{
		Dialog choice = tapDownload(POST);
		assertTrue(choice.findViewById(R.id.llImage).isShown());
		assertTrue(choice.findViewById(R.id.llVideo).isShown());
		final ImageView thumb = (ImageView) choice.findViewById(R.id.ivImageThumb);
		// The thumbnail is set asynchronously from /m/a.jpg, so the test waits until the image
		// view has a drawable.
		waitFor(() -> thumb.getDrawable() != null);

		choice.findViewById(button).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The download counts as finished once a new dialog takes the progress dialog's place as
		// the latest.
		waitFor(() -> ShadowDialog.getLatestDialog() != progress);
		File file = new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/" + name);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertFalse(progress.isShowing());
		assertEquals("100%", text(progress, R.id.downloading_dialog_progress_percentage));
		assertEquals(size, text(progress, R.id.downloading_dialog_progress_size));
		// The next download's size line reads "loading" until its first progress.
		((DownloadProgressDialog) progress).setTotalSize(body.length);
		assertEquals(activity.getString(R.string.loading), text(progress, R.id.downloading_dialog_progress_size));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals(type, view.getType());
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void noChoiceForABlankFieldOrAPageWithoutMedia() throws Exception
	{
		start(new Intent());
		urlField().setText("  ");
		activity.findViewById(R.id.btnDownload).performClick();
		// A blank link opens no dialog and leaves the web view's progress bar hidden.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		// A page without media, and a page no context serves, both leave the link progress as the
		// latest dialog, so no choice dialog opened.
		assertTrue(tapDownload("www.instagram.com/p/empty/") instanceof ProgressDialog);
		assertTrue(tapDownload("www.instagram.com/p/gone/") instanceof ProgressDialog);
	}

	@Test
	public void otherLinkLoadsInTheWebView()
	{
		start(new Intent());
		urlField().setText("https://example.com/share/123");
		activity.findViewById(R.id.btnDownload).performClick();
		// A link that is no Instagram post shows progressBar1 and opens no dialog, as a web view
		// load does.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
