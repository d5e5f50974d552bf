// Stand-in for the ad network, which is not rebuilt here (see README): no ad is ever open.
package com.synerel.mark.ad;

import android.app.Activity;

public class AdSdk {
    private static final AdSdk INSTANCE = new AdSdk();

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public boolean isAdOpen() {
        return false;
    }

    public void showReward(Activity activity) {
    }
}
