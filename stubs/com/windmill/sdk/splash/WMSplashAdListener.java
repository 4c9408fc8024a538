// Stand-in for com.windmill.sdk.splash.WMSplashAdListener (WindMill/ToBid ad SDK): splash ad events.
package com.windmill.sdk.splash;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

public interface WMSplashAdListener {
  void onSplashAdSuccessPresent(AdInfo adInfo);

  void onSplashAdSuccessLoad(String placementId);

  void onSplashAdFailToLoad(WindMillError error, String placementId);

  void onSplashAdFailToPresent(WindMillError error, String placementId);

  void onSplashAdClicked(AdInfo adInfo);

  void onSplashClosed(AdInfo adInfo);
}
