// Stand-in for com.huawei.hms.aaid.HmsInstanceId (Huawei push kit): push tokens come from HMS Core, which this host does not have, so token calls fail with its availability status.
package com.huawei.hms.aaid;

import android.content.Context;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context;
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context);
  }

  public String getToken(String appId, String scope) throws ApiException {
    throw unavailable();
  }

  public void deleteToken(String appId, String scope) throws ApiException {
    throw unavailable();
  }

  private ApiException unavailable() {
    int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
    return new ApiException(
        status != HuaweiApiAvailability.SUCCESS ? status : HuaweiApiAvailability.SERVICE_MISSING,
        "HMS Core push service is not available");
  }
}
