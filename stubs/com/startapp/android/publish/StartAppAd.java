// Stand-in for the StartApp ad SDK, which no package registry serves: the members MainActivity
// calls, doing nothing. No network, no ads.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
