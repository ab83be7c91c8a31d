/*
 * Serves MainActivity's three fixed pages from the fragment list it is given, in list order.
 */
package com.jalrilix.instavideodl.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * The count is fixed at three whatever the list size, so the list must hold at least three
     * Fragments. getItem returns null for any other position.
     */
    final int pageCount = 3;
    private ArrayList fragments;

    public MainPagerAdapter(FragmentManager fm, ArrayList fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return (Fragment) fragments.get(0);
            case 1:
                return (Fragment) fragments.get(1);
            case 2:
                return (Fragment) fragments.get(2);
            default:
                return null;
        }
    }
    @Override
    public int getCount() {
        return pageCount;
    }
}
