// Stand-in for com.windmill.sdk.WMAdnInitConfig (WindMill/ToBid ad SDK): one ad network to initialize.
package com.windmill.sdk;

public final class WMAdnInitConfig {
  private final int networkId;
  private final String appId;
  private final String appKey;

  public WMAdnInitConfig(int networkId, String appId, String appKey) {
    this.networkId = networkId;
    this.appId = appId;
    this.appKey = appKey;
  }

  public int getNetworkId() {
    return networkId;
  }

  public String getAppId() {
    return appId;
  }

  public String getAppKey() {
    return appKey;
  }
}
