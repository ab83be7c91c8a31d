// Stand-in for the Appnext ad SDK's welcome ad, which no package registry serves: the members
// MainActivity calls, doing nothing. No network, no ads.
package com.appnext.appnextsdk.welcome;

import android.content.Context;

public class AppnextWelcome {
    public AppnextWelcome(Context context, String placementId) {
    }

    public void load() {
    }
}
