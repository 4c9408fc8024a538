// Stand-in for com.windmill.sdk.splash.WMSplashAdRequest (WindMill/ToBid ad SDK): a splash ad request.
package com.windmill.sdk.splash;

import com.windmill.sdk.base.WMAdRequest;
import java.util.Map;

public class WMSplashAdRequest extends WMAdRequest {
  private final String appTitle;
  private final String appDesc;
  private final boolean disableAutoHideAd;

  public WMSplashAdRequest(
      String placementId, String userId, Map<String, Object> options, String appTitle, String appDesc, boolean disableAutoHideAd) {
    super(placementId, userId, options);
    this.appTitle = appTitle;
    this.appDesc = appDesc;
    this.disableAutoHideAd = disableAutoHideAd;
  }

  public String getAppTitle() { return appTitle; }
  public String getAppDesc() { return appDesc; }
  public boolean isDisableAutoHideAd() { return disableAutoHideAd; }
}
