// Stand-in for com.windmill.sdk.reward.WMRewardAdRequest (WindMill/ToBid ad SDK): a rewarded video ad request.
package com.windmill.sdk.reward;

import com.windmill.sdk.base.WMAdRequest;
import java.util.Map;

public class WMRewardAdRequest extends WMAdRequest {
  public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
    super(placementId, userId, options);
  }
}
