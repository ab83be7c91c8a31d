/*
 * Hosts three tabs (guide, post download and downloads list) kept in step with a swipeable
 * ViewPager. It stores the first link found in the launching intent in the public static
 * sharedUrl. onCreate parses the intent, builds the pager and tabs in matching order, and starts
 * the ad SDKs. Pause and resume are passed on to the StartApp ad, and the first back press shows
 * an Appnext bubble instead of leaving.
 */
package com.jalrilix.instavideodl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.jalrilix.instavideodl.adapters.MainPagerAdapter;
import com.jalrilix.instavideodl.fragments.DownloadFragment;
import com.jalrilix.instavideodl.fragments.DownloadListFragment;
import com.jalrilix.instavideodl.fragments.TutorialFragment;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends SherlockFragmentActivity {

    private ActionBar actionBar;
    private ViewPager viewPager;
    private ActionBar.Tab tab;
    private int selectedTabIndex;
    private TutorialFragment guideFragment = new TutorialFragment();
    private DownloadFragment downloadPostFragment = new DownloadFragment();
    private DownloadListFragment downloadsFragment = new DownloadListFragment();
    /**
     * Assigned here only when a link is found, so an intent without a link leaves any earlier
     * value in place.
     */
    public static String sharedUrl;
    public StartAppAd startAppAd = new StartAppAd(this);
    /**
     * True until the first back press has shown the bubble; only a later press reaches the default
     * back handling.
     */
    boolean firstBackPress = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.insta_main);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        Intent receiveIntent = getIntent();

        String action =receiveIntent.getAction();
        // Null action and type become empty strings, so the equals and startsWith checks below
        // cannot throw.
        if(action ==null)
            action="";

        String type =receiveIntent.getType();
        if(type ==null)
            type="";

        String sharedText = "";
        // A data URI takes precedence over shared text. EXTRA_TEXT is read only for a SEND intent
        // whose type starts with "text/".
        if(receiveIntent.getData()!=null){
            sharedText = receiveIntent.getData().toString();
        }
        else if (action.equals(Intent.ACTION_SEND) && type.startsWith("text/")) {
            sharedText = receiveIntent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // getStringExtra returns null when the extra is absent, which this check covers.
        if(sharedText!=null) {
            ArrayList<String> links = extractUrls(sharedText);

            if (links.size() > 0) {
                sharedUrl = links.get(0);
            }
        }

        viewPager = (ViewPager)findViewById(R.id.pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Swiping selects the matching tab; onTabSelected below does the reverse by moving the
        // pager.
        ViewPager.SimpleOnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                actionBar.setSelectedNavigationItem(position);
            }
        };
        viewPager.setOnPageChangeListener(viewPagerListener);

        // The order must match the tab order and MainPagerAdapter's positions, since index 2 is
        // the downloads list that onTabSelected refreshes.
        ArrayList fragments = new ArrayList();
        fragments.add(guideFragment);
        fragments.add(downloadPostFragment);
        fragments.add(downloadsFragment);

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(pagerAdapter);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                viewPager.setCurrentItem(tab.getPosition());
                selectedTabIndex = tab.getPosition();

                // The downloads list is reloaded every time its tab is selected, so files saved
                // from the other tabs show up.
                if(selectedTabIndex==2){
                    downloadsFragment.refreshList();
                }

            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        };

        // Tabs are added in the same order as the fragments, so a tab's position equals its page
        // index.
        tab = actionBar.newTab().setText("GUIDE")
                .setTabListener(tabListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().setText("DOWNLOAD POST")
                .setTabListener(tabListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().setText("DOWNLOADS")
                .setTabListener(tabListener);
        actionBar.addTab(tab);

        //-------------------------------------appnext welcome ad----------------
        appnext = new Appnext(this);
        // The welcome ad is created and loaded here, so it is ready before any later display.
        appnext.setAppID("YOUR_APPNEXT_APP_ID");

        appnextWelcome = new AppnextWelcome(this,"YOUR_APPNEXT_WELCOME_ID");
        appnextWelcome.load();

        // Uses the developer and app identifiers held in StartAppIds.
        StartAppSDK.init(this, StartAppIds.devId, StartAppIds.appId,true);
    }

    ArrayList<String> extractUrls(String input)
    {
        ArrayList<String> result = new ArrayList<String>();

        String regex = "\\(?\\b(https?://|www[.]|instagram[.]com/)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        while(m.find())
        {
            String urlStr = m.group();

            if (urlStr.startsWith("(") && urlStr.endsWith(")"))
            {
                char[] urlCharArray  = urlStr.toCharArray();
                char[] trimmedChars = new char[urlCharArray.length - 2];
                System.arraycopy(urlCharArray, 1, trimmedChars, 0, urlCharArray.length - 2);
                urlStr = new String(trimmedChars);
            }
            result.add(urlStr);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAppAd.onResume();
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the bubble and clears the flag; every later press runs the
        // default back behaviour.
        if(firstBackPress){
            appnext.showBubble();
            firstBackPress=false;
        }
        else{
            super.onBackPressed();
        }
    }

    Appnext appnext;
    AppnextWelcome appnextWelcome;


}
