/*
 * Lists the files in the InstagramDownloader folder on external storage as a grid and opens a
 * tapped file in an image or video viewer. onActivityCreated loads the names once and hands the
 * list to MediaGridAdapter. The click handler looks names up in this fragment's fileNames field,
 * while refreshList reloads the names into the adapter's own fileNames list.
 */
package com.jalrilix.instavideodl.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalrilix.instavideodl.R;
import com.jalrilix.instavideodl.adapters.MediaGridAdapter;

import java.io.File;
import java.util.ArrayList;

public class DownloadListFragment extends SherlockFragment
{
	GridView gridView;
	View fragmentView;
	ArrayList<String> fileNames;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		fragmentView = inflater.inflate(R.layout.insta_fragment_downloads_tab,
				container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		gridView = (GridView) fragmentView.findViewById(R.id.gvList);

		fileNames = loadFileNames();
		MediaGridAdapter gridAdapter = new MediaGridAdapter(getActivity(),
				R.layout.insta_grid_view_downloads_item, fileNames);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{

				File file = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "InstagramDownloader"
						+ File.separator + fileNames.get(position));
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The viewer type depends only on whether ".jpg" appears in the name; every other
				// file opens as video.
				if (fileNames.get(position).contains(".jpg"))
					intent.setDataAndType(Uri.fromFile(file), "image/*");
				else
					intent.setDataAndType(Uri.fromFile(file), "video/*");
				startActivity(intent);

			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	/**
	 * Creates the folder when it is missing and returns its entry names in the order File.list
	 * gives them, which is unspecified.
	 */
	private ArrayList loadFileNames()
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "InstagramDownloader");
		if (!file.exists())
			file.mkdir();
		String[] fNames = file.list();
		// null when the folder can't be listed, e.g. storage is unmounted.
		if (fNames == null)
			return fileNames;
		for (int i = 0; i < fNames.length; i++)
		{
			fileNames.add(fNames[i]);
		}
		return fileNames;
	}

	/**
	 * Does nothing until onActivityCreated has set gridView. It replaces the adapter's names in
	 * place and then tells the grid to redraw.
	 */
	public void refreshList()
	{
		if (gridView != null)
		{
			MediaGridAdapter adapter = (MediaGridAdapter) gridView.getAdapter();
			adapter.fileNames.clear();
			adapter.fileNames.addAll(loadFileNames());
			adapter.notifyDataSetChanged();
		}
	}

}
