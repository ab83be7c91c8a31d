// Stand-in for the Appnext ad SDK, which no package registry serves: the members MainActivity
// calls, doing nothing. No network, no ads.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {
    public Appnext(Context context) {
    }

    public void setAppID(String appId) {
    }

    public void showBubble() {
    }
}
