// Stand-in for io.sentry.android.core.SentryAndroidOptions (sentry-android-core): SentryOptions plus the Android switches the app sets.
package io.sentry.android.core;

import io.sentry.SentryOptions;

/**
 * These switches are only stored and read back. SentryAndroid.init here just hands the options to
 * Sentry.init and adds no Android integrations, so nothing in these stubs acts on them. ANR
 * watching, NDK crash capture, screenshots, view hierarchies, root checks, frame tracking and the
 * breadcrumbs never run, whatever is set. In sentry-android-core these flags turn those
 * integrations on or off.
 */
public final class SentryAndroidOptions extends SentryOptions {
  private boolean anrEnabled = true;
  private boolean reportHistoricalAnrs;
  private boolean enableNdk = true;
  private boolean attachScreenshot;
  private boolean attachViewHierarchy;
  private boolean enableRootCheck = true;
  private boolean enableAutoActivityLifecycleTracing = true;
  private boolean enableFramesTracking = true;
  private boolean enableSystemEventBreadcrumbs = true;
  private boolean enableAppComponentBreadcrumbs = true;
  private boolean enableNetworkEventBreadcrumbs = true;
  private boolean enableAppLifecycleBreadcrumbs = true;
  private boolean enableActivityLifecycleBreadcrumbs = true;

  public boolean isAnrEnabled() { return anrEnabled; }
  public void setAnrEnabled(boolean anrEnabled) { this.anrEnabled = anrEnabled; }

  public boolean isReportHistoricalAnrs() { return reportHistoricalAnrs; }
  public void setReportHistoricalAnrs(boolean reportHistoricalAnrs) { this.reportHistoricalAnrs = reportHistoricalAnrs; }

  public boolean isEnableNdk() { return enableNdk; }
  public void setEnableNdk(boolean enableNdk) { this.enableNdk = enableNdk; }

  public boolean isAttachScreenshot() { return attachScreenshot; }
  public void setAttachScreenshot(boolean attachScreenshot) { this.attachScreenshot = attachScreenshot; }

  public boolean isAttachViewHierarchy() { return attachViewHierarchy; }
  public void setAttachViewHierarchy(boolean attachViewHierarchy) { this.attachViewHierarchy = attachViewHierarchy; }

  public boolean isEnableRootCheck() { return enableRootCheck; }
  public void setEnableRootCheck(boolean enableRootCheck) { this.enableRootCheck = enableRootCheck; }

  public boolean isEnableAutoActivityLifecycleTracing() { return enableAutoActivityLifecycleTracing; }
  public void setEnableAutoActivityLifecycleTracing(boolean enable) { this.enableAutoActivityLifecycleTracing = enable; }

  public boolean isEnableFramesTracking() { return enableFramesTracking; }
  public void setEnableFramesTracking(boolean enableFramesTracking) { this.enableFramesTracking = enableFramesTracking; }

  public boolean isEnableSystemEventBreadcrumbs() { return enableSystemEventBreadcrumbs; }
  public void setEnableSystemEventBreadcrumbs(boolean enable) { this.enableSystemEventBreadcrumbs = enable; }

  public boolean isEnableAppComponentBreadcrumbs() { return enableAppComponentBreadcrumbs; }
  public void setEnableAppComponentBreadcrumbs(boolean enable) { this.enableAppComponentBreadcrumbs = enable; }

  public boolean isEnableNetworkEventBreadcrumbs() { return enableNetworkEventBreadcrumbs; }
  public void setEnableNetworkEventBreadcrumbs(boolean enable) { this.enableNetworkEventBreadcrumbs = enable; }

  public boolean isEnableAppLifecycleBreadcrumbs() { return enableAppLifecycleBreadcrumbs; }
  public void setEnableAppLifecycleBreadcrumbs(boolean enable) { this.enableAppLifecycleBreadcrumbs = enable; }

  public boolean isEnableActivityLifecycleBreadcrumbs() { return enableActivityLifecycleBreadcrumbs; }
  public void setEnableActivityLifecycleBreadcrumbs(boolean enable) { this.enableActivityLifecycleBreadcrumbs = enable; }
}
