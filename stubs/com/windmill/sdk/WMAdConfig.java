// Stand-in for com.windmill.sdk.WMAdConfig (WindMill/ToBid ad SDK): SDK start options.
package com.windmill.sdk;

public final class WMAdConfig {
  private final WMCustomController customController;

  private WMAdConfig(WMCustomController customController) {
    this.customController = customController;
  }

  public WMCustomController getCustomController() {
    return customController;
  }

  public static final class Builder {
    private WMCustomController customController;

    public Builder customController(WMCustomController customController) {
      this.customController = customController;
      return this;
    }

    public WMAdConfig build() {
      return new WMAdConfig(customController);
    }
  }
}
