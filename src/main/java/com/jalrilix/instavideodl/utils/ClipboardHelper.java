/*
 * Gets the ClipboardManager system service and returns the first item of its primary clip;
 * coerceToText turns items that hold no text, such as a URI or an intent, into a string as well.
 */
package com.jalrilix.instavideodl.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the system clipboard.
 */
public class ClipboardHelper
{
	/**
	 * The clipboard's first item as text, or "" when the clipboard holds nothing.
	 */
	public static String getClipboardText(Context context)
	{
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return "";
		return clip.getItemAt(0).coerceToText(context).toString();
	}
}
