// Stand-in for com.windmill.sdk.splash.WMSplashAd (WindMill/ToBid ad SDK): a splash ad; it never loads one, and reports the load failure to its listener.
package com.windmill.sdk.splash;

import android.app.Activity;
import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInNoAd;
import com.windmill.sdk.base.WMAutoAdLoadListener;

/**
 * This stub fetches nothing and only posts onSplashAdFailToLoad, skipped once destroyed; the SDK
 * requests an ad and reports onSplashAdSuccessLoad when one arrives.
 */
public class WMSplashAd {
  private final WMSplashAdRequest request;
  private volatile WMSplashAdListener listener;
  private volatile WMAutoAdLoadListener autoLoadListener;
  private volatile WMAdSourceStatusListener adSourceStatusListener;
  private volatile boolean destroyed;

  public WMSplashAd(Activity activity, WMSplashAdRequest request) {
    this.request = request;
  }

  public WMSplashAdRequest getRequest() {
    return request;
  }

  public void setSplashAdListener(WMSplashAdListener listener) {
    this.listener = listener;
  }

  public void setAutoLoadListener(WMAutoAdLoadListener listener) {
    this.autoLoadListener = listener;
  }

  public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
    this.adSourceStatusListener = listener;
  }

  public boolean isReady() {
    return false;
  }

  public String getLoadFailMessages() {
    return null;
  }

  public void loadAdOnly() {
    String placementId = request.getPlacementId();
    StandInNoAd.post(() -> {
      WMSplashAdListener l = listener;
      if (!destroyed && l != null) l.onSplashAdFailToLoad(new StandInNoAd(placementId), placementId);
    });
  }

  public void destroy() {
    destroyed = true;
    listener = null;
    autoLoadListener = null;
    adSourceStatusListener = null;
  }
}
