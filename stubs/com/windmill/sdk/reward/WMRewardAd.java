// Stand-in for com.windmill.sdk.reward.WMRewardAd (WindMill/ToBid ad SDK): a rewarded video ad; it never loads one, and reports load and show failures to its listener.
package com.windmill.sdk.reward;

import android.app.Activity;
import com.windmill.sdk.WMAdFilter;
import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInNoAd;
import com.windmill.sdk.base.WMAutoAdLoadListener;
import java.util.HashMap;

public class WMRewardAd {
  private final WMRewardAdRequest request;
  private volatile WMRewardAdListener listener;
  private volatile WMAutoAdLoadListener autoAdLoadListener;
  private volatile WMAdSourceStatusListener adSourceStatusListener;
  private volatile WMAdFilter filter;
  private volatile boolean destroyed;

  public WMRewardAd(Activity activity, WMRewardAdRequest request) {
    this.request = request;
  }

  public WMRewardAdRequest getRequest() {
    return request;
  }

  public void setFilter(WMAdFilter filter) {
    this.filter = filter;
  }

  public void setRewardAdListener(WMRewardAdListener listener) {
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
    // loaded rewarded video can be shown.
    return false;
  }

  public String getLoadFailMessages() {
    return null;
  }

  public void loadAd() {
    String placementId = request.getPlacementId();
    StandInNoAd.post(() -> {
      WMRewardAdListener l = listener;
      if (!destroyed && l != null) l.onVideoAdLoadError(new StandInNoAd(placementId), placementId);
    });
  }

  public void showAd(Activity activity, HashMap<String, String> options) {
    String placementId = request.getPlacementId();
    StandInNoAd.post(() -> {
      WMRewardAdListener l = listener;
      if (!destroyed && l != null) l.onVideoAdPlayError(new StandInNoAd(placementId), placementId);
    });
  }

  public void destroy() {
    destroyed = true;
    listener = null;
    autoAdLoadListener = null;
    adSourceStatusListener = null;
  }
}
