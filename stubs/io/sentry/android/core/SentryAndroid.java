// Stand-in for io.sentry.android.core.SentryAndroid (sentry-android-core): initializes the served io.sentry SDK with SentryAndroidOptions; no Android integrations are installed.
package io.sentry.android.core;

import android.content.Context;
import io.sentry.OptionsContainer;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

public final class SentryAndroid {
  private SentryAndroid() {}

  public static void init(Context context) {
    init(context, options -> {});
  }

  public static synchronized void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
    try {
      Sentry.init(OptionsContainer.create(SentryAndroidOptions.class), configuration, /* globalHubMode= */ true);
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | java.lang.reflect.InvocationTargetException e) {
      // As the real SDK: a failed init leaves Sentry disabled and is only logged.
      android.util.Log.println(android.util.Log.ERROR, "Sentry", SentryLevel.FATAL + " Fatal error during SentryAndroid.init(...): " + e);
    }
  }
}
