// Stand-in for com.windmill.sdk.base.WMAutoAdLoadListener (WindMill/ToBid ad SDK): results of the SDK's automatic reloads.
package com.windmill.sdk.base;

import com.windmill.sdk.WindMillError;

public interface WMAutoAdLoadListener {
  void onAutoAdLoadSuccess(String placementId);

  void onAutoAdLoadFail(WindMillError error, String placementId);
}
