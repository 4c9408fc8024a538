// Stand-in for com.windmill.sdk.WMWaterfallFilter (WindMill/ToBid ad SDK): an ad filter bound to one placement.
package com.windmill.sdk;

public final class WMWaterfallFilter extends WMAdFilter {
  private final String placementId;

  public WMWaterfallFilter(String placementId) {
    this.placementId = placementId;
  }

  public String getPlacementId() {
    return placementId;
  }
}
