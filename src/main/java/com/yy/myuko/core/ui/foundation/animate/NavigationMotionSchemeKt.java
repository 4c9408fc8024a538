package com.yy.myuko.core.ui.foundation.animate;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class NavigationMotionSchemeKt {
   private static final ProvidableCompositionLocal<NavigationMotionScheme> LocalNavigationMotionScheme = CompositionLocalKt.staticCompositionLocalOf(NavigationMotionSchemeKt::LocalNavigationMotionScheme$lambda$0);

   public static final ProvidableCompositionLocal<NavigationMotionScheme> getLocalNavigationMotionScheme() {
      return LocalNavigationMotionScheme;
   }

   /**
    * Reading this without a provider throws instead of falling back to some motion scheme, so an
    * ancestor must always supply one.
    */
   private static final NavigationMotionScheme LocalNavigationMotionScheme$lambda$0() {
      throw new IllegalStateException("No LocalNavigationMotionScheme provided");
   }
}
