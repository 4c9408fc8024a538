// Stand-in for the WindMill/ToBid ad SDK's ad request base: placement, user id and options of a request.
package com.windmill.sdk.base;

import java.util.HashMap;
import java.util.Map;

public class WMAdRequest {
  private final String placementId;
  private final String userId;
  private Map<String, Object> options;

  public WMAdRequest(String placementId, String userId, Map<String, Object> options) {
    this.placementId = placementId;
    this.userId = userId;
    this.options = options != null ? new HashMap<>(options) : new HashMap<>();
  }

  public String getPlacementId() {
    return placementId;
  }

  public String getUserId() {
    return userId;
  }

  public Map<String, Object> getOptions() {
    return options;
  }

  public void setOptions(Map<String, Object> options) {
    this.options = options != null ? new HashMap<>(options) : new HashMap<>();
  }
}
