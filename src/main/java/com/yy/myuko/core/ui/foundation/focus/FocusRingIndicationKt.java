package com.yy.myuko.core.ui.foundation.focus;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.input.InputMode;
import androidx.compose.ui.unit.Dp;

public final class FocusRingIndicationKt {
   private static final float FocusRingWidth;
   private static final float FocusRingCornerRadius;
   private static final ProvidableCompositionLocal<FocusRingIndication> LocalFocusRingOnlyIndication;

   public static final float getFocusRingCornerRadius() {
      return FocusRingCornerRadius;
   }

   public static final float getFocusRingWidth() {
      return FocusRingWidth;
   }

   public static final ProvidableCompositionLocal<FocusRingIndication> getLocalFocusRingOnlyIndication() {
      return LocalFocusRingOnlyIndication;
   }

   /**
    * The default is null, meaning no focus-ring indication until an ancestor provides one.
    */
   private static final FocusRingIndication LocalFocusRingOnlyIndication$lambda$0() {
      return null;
   }

   /**
    * The ring is drawn only for focusable elements while the input mode is keyboard. Focus gained
    * by touch draws nothing.
    */
   public static final boolean shouldDrawFocusRing_mzJjnKc(boolean isFocusable, int inputMode) {
      return isFocusable && InputMode.equals_impl0(inputMode, InputMode.Companion.getKeyboard_aOaMEAU());
   }

   static {
      // Both values are in dp: a 2 dp stroke and an 8 dp corner radius.
      FocusRingWidth = Dp.constructor_impl((float)2);
      FocusRingCornerRadius = Dp.constructor_impl((float)8);
      LocalFocusRingOnlyIndication = CompositionLocalKt.staticCompositionLocalOf(FocusRingIndicationKt::LocalFocusRingOnlyIndication$lambda$0);
   }
}
