/*
 * Robolectric tests of MainActivity. start runs the activity through its whole launch lifecycle,
 * and each test then checks the action bar tabs, the guide page or the back handling on that one
 * instance.
 */
package com.jalrilix.instavideodl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsThreeTabsKeptInStepWithThePager() {
        MainActivity activity = start();
        ActionBar actionBar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, actionBar.getTabCount());
        assertEquals("GUIDE", actionBar.getTabAt(0).getText());
        assertEquals("DOWNLOAD POST", actionBar.getTabAt(1).getText());
        assertEquals("DOWNLOADS", actionBar.getTabAt(2).getText());

        // Tab and pager are checked both ways: selecting a tab must move the pager, and moving the
        // pager must select the matching tab.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void guideTabShowsTheTutorial() {
        MainActivity activity = start();
        // The pager's first child is taken as the guide page, and its first child as the tutorial
        // text.
        ViewGroup page = (ViewGroup) ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0);
        TextView guide = (TextView) page.getChildAt(0);
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(guide.isShown());
        assertEquals(activity.getString(R.string.guide), guide.getText().toString());
    }

    @Test
    public void firstBackPressStaysTheNextLeaves() {
        MainActivity activity = start();
        // The two presses follow each other at once; the first must leave the activity open and
        // only the second may finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
