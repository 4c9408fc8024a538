package com.yy.myuko.core.ui.foundation.widgets;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class CoverReturnRetentionKt {
   private static final ProvidableCompositionLocal<Boolean> LocalRetainShownCovers = CompositionLocalKt.staticCompositionLocalOf(CoverReturnRetentionKt::LocalRetainShownCovers$lambda$0);

   public static final ProvidableCompositionLocal<Boolean> getLocalRetainShownCovers() {
      return LocalRetainShownCovers;
   }

   /**
    * The default is false, so covers are not retained unless an ancestor provides true.
    */
   private static final boolean LocalRetainShownCovers$lambda$0() {
      return false;
   }
}
