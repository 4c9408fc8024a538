// Stand-in for com.windmill.sdk.WMAdSourceStatusListener (WindMill/ToBid ad SDK): per ad-source bidding and loading events.
package com.windmill.sdk;

import com.windmill.sdk.models.AdInfo;

public interface WMAdSourceStatusListener {
  void onAdSourceBiddingFailed(AdInfo adInfo, WindMillError error);

  void onAdSourceBiddingStart(AdInfo adInfo);

  void onAdSourceBiddingSuccess(AdInfo adInfo);

  void onAdSourceLoadFailed(AdInfo adInfo, WindMillError error);

  void onAdSourceLoadStart(AdInfo adInfo);

  void onAdSourceLoadSuccess(AdInfo adInfo);
}
