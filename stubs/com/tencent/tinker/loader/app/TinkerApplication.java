// Stand-in for com.tencent.tinker.loader.app.TinkerApplication (Tinker hot-patch host): the Application an app
// names in its manifest; it creates the app's ApplicationLike from its class name and hands it the lifecycle.
// No patch loader runs here, so the result intent carries no load result.
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.TinkerRuntimeException;

public abstract class TinkerApplication extends Application {
  private final int tinkerFlags;
  private final String delegateClassName;
  private final boolean tinkerLoadVerifyFlag;
  private long applicationStartElapsedTime;
  private long applicationStartMillisTime;
  private ApplicationLike applicationLike;

  protected TinkerApplication(int tinkerFlags, String delegateClassName) {
    this(tinkerFlags, delegateClassName, false);
  }

  protected TinkerApplication(int tinkerFlags, String delegateClassName, boolean tinkerLoadVerifyFlag) {
    this.tinkerFlags = tinkerFlags;
    this.delegateClassName = delegateClassName;
    this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
  }

  private ApplicationLike createDelegate(Intent tinkerResultIntent) {
    try {
      return (ApplicationLike) Class.forName(delegateClassName, false, getClassLoader())
          .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
          .newInstance(this, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    } catch (ReflectiveOperationException e) {
      throw new TinkerRuntimeException("createDelegate failed", e);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    applicationStartElapsedTime = SystemClock.elapsedRealtime();
    applicationStartMillisTime = System.currentTimeMillis();
    applicationLike = createDelegate(new Intent());
    applicationLike.onBaseContextAttached(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    applicationLike.onCreate();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    applicationLike.onTerminate();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    applicationLike.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    applicationLike.onTrimMemory(level);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applicationLike.onConfigurationChanged(newConfig);
  }
}
