// Stand-in for com.windmill.sdk.WindMillAd (WindMill/ToBid ad SDK): the SDK entry point; it keeps the settings and filters it is given, starts with no ad network and serves no ads.
package com.windmill.sdk;

import android.content.Context;
import com.windmill.sdk.base.StandInNoAd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WindMillAd {

  /** Result of startWithAppId. */
  public interface WindMillAdInitListener {
    void onInitSuccess();

    void onInitFailed(int code, String message);
  }

  private static final WindMillAd INSTANCE = new WindMillAd();

  public static WindMillAd sharedAds() {
    return INSTANCE;
  }

  private final Map<String, WMWaterfallFilter> filters = new HashMap<>();
  private final Map<String, List<String>> filteredFirmIds = new HashMap<>();
  private WMNetworkInitListener networkInitListener;
  private WMNetworkConfig initNetworkConfig;
  private WMAdConfig adConfig;
  private String appId;
  private int userAge;
  private boolean adult;
  private boolean personalizedAdvertisingOn;
  private boolean debugEnable;
  private WindMillUserAgeStatus ageRestrictedUser = WindMillUserAgeStatus.WindAgeRestrictedStatusUnknown;
  private WindMillConsentStatus gdprConsentStatus = WindMillConsentStatus.UNKNOWN;

  private WindMillAd() {}

  public String getSdkVersion() {
    // Gives a fixed text in this stub, whereas the SDK returns its own version string.
    return "0.0.0-stand-in";
  }

  public synchronized void setNetworkInitListener(WMNetworkInitListener listener) {
    this.networkInitListener = listener;
  }

  public synchronized void setUserAge(int userAge) {
    this.userAge = userAge;
  }

  public synchronized void setAdult(boolean adult) {
    this.adult = adult;
  }

  public synchronized void setPersonalizedAdvertisingOn(boolean on) {
    this.personalizedAdvertisingOn = on;
  }

  public synchronized void setDebugEnable(boolean debugEnable) {
    this.debugEnable = debugEnable;
  }

  public synchronized void setIsAgeRestrictedUser(WindMillUserAgeStatus status) {
    this.ageRestrictedUser = status;
  }

  public synchronized void setUserGDPRConsentStatus(WindMillConsentStatus status) {
    this.gdprConsentStatus = status;
  }

  public synchronized void setInitNetworkConfig(WMNetworkConfig config) {
    this.initNetworkConfig = config;
  }

  public synchronized void addFilter(WMWaterfallFilter filter) {
    filters.put(filter.getPlacementId(), filter);
  }

  public synchronized void removeFilterWithPlacementIds(String... placementIds) {
    for (String id : placementIds) filters.remove(id);
  }

  public synchronized void setFilterNetworkFirmIdList(String placementId, List<String> firmIds) {
    filteredFirmIds.put(placementId, new ArrayList<>(firmIds));
  }

  /**
   * Starts the SDK. The stand-in has no ad network to initialize, so it reports success on the
   * main thread once it has kept the app id and config.
   */
  public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
    synchronized (this) {
      this.appId = appId;
      this.adConfig = config;
    }
    if (listener == null) return;
    if (appId == null || appId.isEmpty()) {
      StandInNoAd.post(() -> listener.onInitFailed(StandInNoAd.CODE, "appId is empty"));
    } else {
      StandInNoAd.post(listener::onInitSuccess);
    }
  }
}
