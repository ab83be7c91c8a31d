/*
 * Robolectric tests of the DOWNLOADS grid. setUp puts a real PNG as a.jpg and two 64-byte files as
 * b.mp4 and c.mp4 into InstagramDownloader on external storage, starts MainActivity and opens the
 * third tab. selectDownloads selects tab 0 first, so tab 2 is newly selected each time, which the
 * d.jpg test relies on to see a new file. It then idles the looper and lays the grid out at 480 by
 * 800 so child views exist. Items are found by name through the adapter's fileNames, so the tests
 * don't depend on the order of the files.
 */
package com.jalrilix.instavideodl.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.ActionBar;
import com.jalrilix.instavideodl.MainActivity;
import com.jalrilix.instavideodl.R;
import com.jalrilix.instavideodl.adapters.MediaGridAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The DOWNLOADS tab, over files put in InstagramDownloader/.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest
{
	File folder = new File(Environment.getExternalStorageDirectory(), "InstagramDownloader");
	MainActivity activity;
	GridView grid;

	@Before
	public void setUp() throws Exception
	{
		folder.mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/success_icon.png"), new File(folder, "a.jpg").toPath());
		// Zero bytes are enough here; only the .mp4 name is expected to mark these files as
		// videos.
		Files.write(new File(folder, "b.mp4").toPath(), new byte[64]);
		Files.write(new File(folder, "c.mp4").toPath(), new byte[64]);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		selectDownloads();
	}

	void selectDownloads()
	{
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.selectTab(actionBar.getTabAt(0));
		actionBar.selectTab(actionBar.getTabAt(2));
		grid = (GridView) activity.findViewById(R.id.gvList);
		shadowOf(Looper.getMainLooper()).idle();
		// A GridView creates its child views only during layout; without measure and layout,
		// getChildAt would return null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
	}

	MediaGridAdapter adapter()
	{
		return (MediaGridAdapter) grid.getAdapter();
	}

	View item(String name)
	{
		// The child index equals the adapter position because all the items fit in 480 by 800 and
		// the grid is not scrolled.
		return grid.getChildAt(adapter().fileNames.indexOf(name));
	}

	/** Taps the item in that place; the viewer intent it starts. */
	Intent tap(int position)
	{
		grid.performItemClick(grid.getChildAt(position), position, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	void menu(String name, int itemId)
	{
		item(name).findViewById(R.id.ivPopupMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 1 is share and item 2 is delete, as the tests below use them.
		popup.getMenu().performIdentifierAction(itemId, 0);
	}

	@Test
	public void gridShowsEachFileWithThumbnailsAndOpensIt() throws Exception
	{
		assertEquals(3, grid.getChildCount());
		assertEquals(View.GONE, item("a.jpg").findViewById(R.id.ivIsVideo).getVisibility());
		assertEquals(View.VISIBLE, item("b.mp4").findViewById(R.id.ivIsVideo).getVisibility());
		// a.jpg holds a real PNG, so its thumbnail must decode to a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) item("a.jpg").findViewById(R.id.ivImage)).getDrawable()).getBitmap());

		// d.jpg is 64 zero bytes and can't decode, yet it must still appear as a fourth item.
		Files.write(new File(folder, "d.jpg").toPath(), new byte[64]);
		selectDownloads();
		assertEquals(4, grid.getChildCount());

		int position = adapter().fileNames.indexOf("a.jpg");
		Intent view = tap(position);
		assertEquals(Uri.fromFile(new File(folder, "a.jpg")), view.getData());
		assertEquals("image/*", view.getType());
		assertEquals("video/*", tap(adapter().fileNames.indexOf("c.mp4")).getType());
	}

	@Test
	public void unlistableFolderShowsAnEmptyGrid() throws Exception
	{
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
		// A plain file with the folder's name makes listing it fail, so the adapter must come up
		// empty instead of the test crashing.
		Files.write(folder.toPath(), new byte[0]);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		selectDownloads();
		assertEquals(0, adapter().getCount());
	}

	@Test
	public void shareSendsTheFile()
	{
		menu("b.mp4", 1);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(folder, "b.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("video/*", send.getType());
		menu("a.jpg", 1);
		assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void deleteAsksThenRemovesFileAndItem()
	{
		String name = adapter().fileNames.get(0).toString();
		menu(name, 2);
		// Cancelling must keep both the file and its grid item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(folder, name).exists());
		assertEquals(3, adapter().getCount());

		menu(name, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(folder, name).exists());
		assertEquals(2, adapter().getCount());
		assertFalse(adapter().fileNames.contains(name));
		// After the removal, position 0 must open the file that is now first in fileNames, so the
		// grid and the adapter stay in step.
		assertEquals(Uri.fromFile(new File(folder, adapter().fileNames.get(0).toString())), tap(0).getData());
	}
}
