/*
 * Stand-in for the HJ ad SDK's rewarded video (ad services are not rebuilt here). From its input:
 * with the SDK started with an app id and a placement id in the request it loads, is ready, and
 * show() "plays" at once: start, rewarded, end, closed. Otherwise loadAd() reports a load error.
 * Every callback is posted on the main thread, as the SDK does.
 */
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.Map;

public class HJAdsSdkReward {

    private final HJRewardAdRequest request;
    private final HJOnAdsSdkRewardListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAd() {
        String placementId = request.getPlacementId();
        if (!HJAdsSdk.sharedAds().isStarted()) {
            main.post(() -> listener.onVideoAdLoadError(new HJAdError(1, "sdk not started"), "sdk not started"));
        } else if (placementId == null || placementId.isEmpty()) {
            main.post(() -> listener.onVideoAdLoadError(new HJAdError(2, "no placement id"), "no placement id"));
        } else {
            main.post(() -> {
                ready = true;
                listener.onVideoAdLoadSuccess(placementId);
            });
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Map<String, Object> options) {
        if (!ready) {
            main.post(() -> listener.onVideoAdPlayError(new HJAdError(3, "ad not ready"), "ad not ready"));
            return;
        }
        ready = false;
        main.post(() -> {
            listener.onVideoAdPlayStart();
            listener.onVideoRewarded(request.getPlacementId(), new HJRewardVerify());
            listener.onVideoAdPlayEnd();
            listener.onVideoAdClosed();
        });
    }
}
