// Stand-in for com.tencent.tinker.lib.util.UpgradePatchRetry (Tinker hot-patch host): retries a synthesis that a previous run left unfinished; the stand-in never starts one, so there is none to retry.
package com.tencent.tinker.lib.util;

import android.content.Context;

public final class UpgradePatchRetry {
  private static volatile UpgradePatchRetry sInstance;

  private final Context context;
  private boolean isRetryEnable;
  private int maxRetryCount = 20;

  private UpgradePatchRetry(Context context) {
    this.context = context;
  }

  public static UpgradePatchRetry getInstance(Context context) {
    if (sInstance == null) {
      synchronized (UpgradePatchRetry.class) {
        if (sInstance == null) sInstance = new UpgradePatchRetry(context);
      }
    }
    return sInstance;
  }

  public void setRetryEnable(boolean enable) {
    isRetryEnable = enable;
  }

  public void setMaxRetryCount(int count) {
    if (count > 0) maxRetryCount = count;
  }

  /** Whether an unfinished synthesis was started again; never, since none is ever started. */
  public boolean onPatchRetryLoad() {
    return false;
  }
}
