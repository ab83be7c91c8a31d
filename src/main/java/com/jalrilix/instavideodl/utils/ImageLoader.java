/*
 * Starts a new thread for each call, reads the bytes with HtmlFetcher.readAll and decodes them
 * with BitmapFactory. The bitmap is then posted to a Handler bound to the main looper, because the
 * view may only be changed on the UI thread.
 */
package com.jalrilix.instavideodl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.net.URL;

/**
 * Loads an image from the network on a worker thread and shows it on the UI thread.
 */
public class ImageLoader
{
	private Handler handler;

	public ImageLoader(Context context)
	{
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * The view is left as it is when the image can't be fetched or decoded.
	 */
	public void displayImage(final String url, final ImageView view)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					byte[] data = HtmlFetcher.readAll(new URL(url).openStream());
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// decodeByteArray gives null for bytes that are no supported image, and then
					// nothing is posted.
					if (bitmap != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								view.setImageBitmap(bitmap);
							}
						});
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
