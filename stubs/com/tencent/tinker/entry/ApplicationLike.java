// Stand-in for com.tencent.tinker.entry.ApplicationLike (Tinker hot-patch host): the application delegate an Application creates and forwards its lifecycle to.
package com.tencent.tinker.entry;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public abstract class ApplicationLike {
  private final Application application;
  private final Intent tinkerResultIntent;
  private final long applicationStartElapsedTime;
  private final long applicationStartMillisTime;
  private final int tinkerFlags;
  private final boolean tinkerLoadVerifyFlag;

  public ApplicationLike(
      Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
      long applicationStartMillisTime, Intent tinkerResultIntent) {
    this.application = application;
    this.tinkerFlags = tinkerFlags;
    this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    this.applicationStartElapsedTime = applicationStartElapsedTime;
    this.applicationStartMillisTime = applicationStartMillisTime;
    this.tinkerResultIntent = tinkerResultIntent;
  }

  public Application getApplication() {
    return application;
  }

  public final Intent getTinkerResultIntent() {
    return tinkerResultIntent;
  }

  public final int getTinkerFlags() {
    return tinkerFlags;
  }

  public final boolean getTinkerLoadVerifyFlag() {
    return tinkerLoadVerifyFlag;
  }

  public long getApplicationStartElapsedTime() {
    return applicationStartElapsedTime;
  }

  public long getApplicationStartMillisTime() {
    return applicationStartMillisTime;
  }

  public void onCreate() {}

  public void onLowMemory() {}

  public void onTrimMemory(int level) {}

  public void onTerminate() {}

  public void onConfigurationChanged(Configuration newConfig) {}

  public void onBaseContextAttached(Context base) {}
}
