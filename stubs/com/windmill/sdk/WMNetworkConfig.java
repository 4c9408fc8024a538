// Stand-in for com.windmill.sdk.WMNetworkConfig (WindMill/ToBid ad SDK): the ad networks the SDK initializes.
package com.windmill.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WMNetworkConfig {
  private final List<WMAdnInitConfig> initConfigs;

  private WMNetworkConfig(List<WMAdnInitConfig> initConfigs) {
    this.initConfigs = Collections.unmodifiableList(new ArrayList<>(initConfigs));
  }

  public List<WMAdnInitConfig> getInitConfigs() {
    return initConfigs;
  }

  public static final class Builder {
    private final List<WMAdnInitConfig> initConfigs = new ArrayList<>();

    public Builder addInitConfig(WMAdnInitConfig config) {
      initConfigs.add(config);
      return this;
    }

    public WMNetworkConfig build() {
      return new WMNetworkConfig(initConfigs);
    }
  }
}
