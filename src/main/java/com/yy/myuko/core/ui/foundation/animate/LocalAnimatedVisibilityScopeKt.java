package com.yy.myuko.core.ui.foundation.animate;

import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class LocalAnimatedVisibilityScopeKt {
   private static final ProvidableCompositionLocal<AnimatedVisibilityScope> LocalAnimatedVisibilityScope = CompositionLocalKt.staticCompositionLocalOf(LocalAnimatedVisibilityScopeKt::LocalAnimatedVisibilityScope$lambda$0);

   public static final ProvidableCompositionLocal<AnimatedVisibilityScope> getLocalAnimatedVisibilityScope() {
      return LocalAnimatedVisibilityScope;
   }

   /**
    * There is no usable default. Reading this without an ancestor provider throws
    * IllegalStateException, so every consumer needs one above it.
    */
   private static final AnimatedVisibilityScope LocalAnimatedVisibilityScope$lambda$0() {
      throw new IllegalStateException("AnimatedVisibilityScope is not provided");
   }
}
