// Stand-in for com.windmill.sdk.interstitial.WMInterstitialAdRequest (WindMill/ToBid ad SDK): an interstitial ad request.
package com.windmill.sdk.interstitial;

import com.windmill.sdk.base.WMAdRequest;
import java.util.Map;

public class WMInterstitialAdRequest extends WMAdRequest {
  public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
    super(placementId, userId, options);
  }
}
