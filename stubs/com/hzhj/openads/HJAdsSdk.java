/*
 * Stand-in for the HJ ad SDK (ad services are not rebuilt here): it shows no ads. It only keeps
 * the app id it was started with, so that HJAdsSdkReward can answer from the app's own config.
 */
package com.hzhj.openads;

import android.content.Context;

public class HJAdsSdk {

    private static final HJAdsSdk INSTANCE = new HJAdsSdk();
    private String appId;

    public static HJAdsSdk sharedAds() {
        return INSTANCE;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        // the stand-in shows no ads, personalised or not
    }

    public void startWithAppId(Context context, String appId) {
        this.appId = appId;
    }

    boolean isStarted() {
        return appId != null && !appId.isEmpty();
    }
}
