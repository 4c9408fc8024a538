// Stand-in for com.windmill.sdk.WMNetworkInitListener (WindMill/ToBid ad SDK): events of the ad networks the SDK initializes.
package com.windmill.sdk;

public interface WMNetworkInitListener {
  void onNetworkInitBefore(int networkId, Object adId);

  void onNetworkInitFailed(int networkId, int errorCode, String errorMsg);

  void onNetworkInitSuccess(int networkId);
}
