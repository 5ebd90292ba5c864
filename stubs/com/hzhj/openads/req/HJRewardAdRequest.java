/* Part of the HJ ad SDK stand-in: a rewarded ad request for one placement id. */
package com.hzhj.openads.req;

import java.util.Map;

public class HJRewardAdRequest {

    private final String placementId;

    public HJRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
