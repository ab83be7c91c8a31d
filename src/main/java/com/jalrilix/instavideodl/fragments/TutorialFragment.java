/*
 * Shows the tutorial tab by inflating its fixed layout. It has no listeners, data or state beyond
 * that layout, and it sets the visible hint after saving instance state, as the other tabs do.
 */
package com.jalrilix.instavideodl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalrilix.instavideodl.R;

public class TutorialFragment extends SherlockFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.insta_fragment_tutorial_tab, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
}
