/*
 * Reads a URL's whole body into memory. fetchHtml adds a scheme when one is missing, opens the
 * stream and decodes the bytes as UTF-8 whatever charset the page declares. readAll copies any
 * stream into a byte array and always closes it; ImageLoader uses it too.
 */
package com.jalrilix.instavideodl.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a page's body; blocks, so call it off the UI thread.
 */
public class HtmlFetcher
{
	/**
	 * A link without a scheme (as extractUrls gives "www." links) is fetched over http. Any
	 * failure returns "".
	 */
	public static String fetchHtml(String url)
	{
		try
		{
			if (!url.contains("://"))
				url = "http://" + url;
			return new String(readAll(new URL(url).openStream()), "UTF-8");
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	static byte[] readAll(InputStream input) throws java.io.IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		int count;
		try
		{
			// read returns -1 only at the end of the stream, and each pass writes just the count
			// bytes it read, so a short read copies no stale bytes from earlier passes.
			while ((count = input.read(data)) != -1)
				output.write(data, 0, count);
		} finally
		{
			input.close();
		}
		return output.toByteArray();
	}
}
