/* Part of the HJ ad SDK stand-in: what a rewarded ad reports. */
package com.hzhj.openads.listener;

import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkRewardListener {
    void onVideoAdLoadSuccess(String message);

    void onVideoAdPlayEnd();

    void onVideoAdPlayStart();

    void onVideoAdClicked();

    void onVideoRewarded(String message, HJRewardVerify rewardVerify);

    void onVideoAdClosed();

    void onVideoAdLoadError(HJAdError error, String message);

    void onVideoAdPlayError(HJAdError error, String message);
}
