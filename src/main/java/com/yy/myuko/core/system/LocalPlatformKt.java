package com.yy.myuko.core.system;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import com.yy.myuko.core.platform.Platform;
import com.yy.myuko.core.platform.PlatformKt;

/**
 * CompositionLocal to provide access to the current [Platform].
 *
 * Default implementation uses [currentPlatform].
 */
public final class LocalPlatformKt {
   /**
    * Static local: providing a new value recomposes the whole subtree under the provider. Without
    * a provider it falls back to currentPlatform().
    */
   private static final ProvidableCompositionLocal<Platform> LocalPlatform = CompositionLocalKt.staticCompositionLocalOf(LocalPlatformKt::LocalPlatform$lambda$0);

   public static final ProvidableCompositionLocal<Platform> getLocalPlatform() {
      return LocalPlatform;
   }

   private static final Platform LocalPlatform$lambda$0() {
      return PlatformKt.currentPlatform();
   }
}
