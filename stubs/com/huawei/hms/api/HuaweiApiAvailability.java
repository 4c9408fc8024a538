// Stand-in for com.huawei.hms.api.HuaweiApiAvailability (Huawei Mobile Services base): whether HMS Core is installed on the device.
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
  /** HMS Core is available. */
  public static final int SUCCESS = 0;
  /** HMS Core is not installed. */
  public static final int SERVICE_MISSING = 1;
  /** HMS Core is installed but disabled. */
  public static final int SERVICE_DISABLED = 3;

  public static final String SERVICES_PACKAGE = "com.huawei.hwid";

  private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

  public static HuaweiApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isHuaweiMobileServicesAvailable(Context context) {
    try {
      boolean enabled = context.getPackageManager().getApplicationInfo(SERVICES_PACKAGE, 0).enabled;
      return enabled ? SUCCESS : SERVICE_DISABLED;
    } catch (PackageManager.NameNotFoundException e) {
      return SERVICE_MISSING;
    }
  }
}
