// Stand-in for com.windmill.sdk.interstitial.WMInterstitialAd (WindMill/ToBid ad SDK): an interstitial ad; it never loads one, and reports load and show failures to its listener.
package com.windmill.sdk.interstitial;

import android.app.Activity;
import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInNoAd;
import com.windmill.sdk.base.WMAutoAdLoadListener;
import java.util.HashMap;

public class WMInterstitialAd {
  private final WMInterstitialAdRequest request;
  private volatile WMInterstitialAdListener listener;
  private volatile WMAutoAdLoadListener autoAdLoadListener;
  private volatile WMAdSourceStatusListener adSourceStatusListener;
  private volatile boolean destroyed;

  public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
    this.request = request;
  }

  public WMInterstitialAdRequest getRequest() {
    return request;
  }

  public void setInterstitialAdListener(WMInterstitialAdListener listener) {
    this.listener = listener;
  }

  public void setAutoAdLoadListener(WMAutoAdLoadListener listener) {
    this.autoAdLoadListener = listener;
  }

  public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
    this.adSourceStatusListener = listener;
  }

  public boolean isReady() {
    // Always false here, since no ad is ever loaded, whereas in the SDK it turns true once a
    // loaded interstitial can be shown.
    return false;
  }

  public String getLoadFailMessages() {
    return null;
  }

  public void loadAd() {
    String placementId = request.getPlacementId();
    StandInNoAd.post(() -> {
      WMInterstitialAdListener l = listener;
      if (!destroyed && l != null) l.onInterstitialAdLoadError(new StandInNoAd(placementId), placementId);
    });
  }

  public void showAd(Activity activity, HashMap<String, String> options) {
    String placementId = request.getPlacementId();
    StandInNoAd.post(() -> {
      WMInterstitialAdListener l = listener;
      if (!destroyed && l != null) l.onInterstitialAdPlayError(new StandInNoAd(placementId), placementId);
    });
  }

  public void destroy() {
    destroyed = true;
    listener = null;
    autoAdLoadListener = null;
    adSourceStatusListener = null;
  }
}
