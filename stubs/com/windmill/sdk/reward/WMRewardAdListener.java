// Stand-in for com.windmill.sdk.reward.WMRewardAdListener (WindMill/ToBid ad SDK): rewarded video ad events.
package com.windmill.sdk.reward;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

public interface WMRewardAdListener {
  void onVideoAdLoadSuccess(String placementId);

  void onVideoAdLoadError(WindMillError error, String placementId);

  void onVideoAdPlayStart(AdInfo adInfo);

  void onVideoAdPlayError(WindMillError error, String placementId);

  void onVideoAdPlayEnd(AdInfo adInfo);

  void onVideoAdClicked(AdInfo adInfo);

  void onVideoAdClosed(AdInfo adInfo);

  void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo);
}
