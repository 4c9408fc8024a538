package com.yy.myuko.core.ui.foundation.widgets;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.window.DialogWindowProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SheetNavigationBarAppearance_androidKt {
   /**
    * Colours the navigation bar of the nearest dialog window that encloses the view, and sets icon
    * contrast to match. Outside any dialog it only logs and changes nothing.
    */
   private static final void applySheetNavigationBarAppearance_4WTKRHQ(View view, long color) {
      Window window = null;

      // Walk up the view parents until a dialog window is found
      for(View current = view; current != null && window == null; ) {
         // The walk stops at the first ancestor that provides a window. Only View parents are
         // followed, so it ends at the view root.
         DialogWindowProvider provider = current instanceof DialogWindowProvider ? (DialogWindowProvider)current : null;
         window = provider != null ? provider.getWindow() : null;
         ViewParent parent = current.getParent();
         current = parent instanceof View ? (View)parent : null;
      }

      if (window == null) {
         Log.d("SheetNavBar", "no DialogWindowProvider in view parents, skip nav bar appearance");
      } else {
         window.setNavigationBarColor(SheetNavigationBarAppearanceKt.sheetNavigationBarColorArgb_8_81llA(color));
         // setNavigationBarContrastEnforced exists only from API 29. Disabling it keeps the system
         // from adding its own scrim over the chosen colour.
         if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
         }

         WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
         // A light navigation bar appearance means dark icons. This is derived from the same
         // colour, so the icons follow the bar's brightness.
         insetsController.setAppearanceLightNavigationBars(SheetNavigationBarAppearanceKt.sheetNavigationBarIconsDark_8_81llA(color));
      }
   }

   @Composable
   @FunctionKeyMeta(
      key = 1920301196,
      startOffset = 395,
      endOffset = 584
   )
   public static final void SheetNavigationBarAppearanceEffect_Iv8Zu3U(long color, boolean forceDark, Composer $composer, int $changed) {
      Composer $composer2 = $composer.startRestartGroup(1920301196);
      int $dirty = $changed;
      if (($changed & 6) == 0) {
         $dirty = $changed | ($composer2.changed(color) ? 4 : 2);
      }

      if ($composer2.shouldExecute(($dirty & 3) != 2, $dirty & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1920301196, $dirty, -1, "com.yy.myuko.core.ui.foundation.widgets.SheetNavigationBarAppearanceEffect (SheetNavigationBarAppearance.android.kt:12)");
         }

         View view = (View)$composer2.consume(AndroidCompositionLocals_androidKt.getLocalView());
         boolean invalid = $composer2.changedInstance(view);
         // A value of 4 means color was reported changed. A new view or colour rebuilds the
         // lambda; otherwise the remembered one is reused.
         invalid |= ($dirty & 14) == 4;
         Object remembered = $composer2.rememberedValue();
         if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = (Function0<Unit>) () -> SheetNavigationBarAppearanceEffect_Iv8Zu3U$lambda$0$0(view, color);
            $composer2.updateRememberedValue(remembered);
         }

         Function0 effect = (Function0)remembered;
         // SideEffect runs after every successful composition of this group, so the window is
         // reapplied each time, not only when the colour changes.
         EffectsKt.SideEffect(effect, $composer2, 0);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         $composer2.skipToGroupEnd();
      }

      ScopeUpdateScope scope = $composer2.endRestartGroup();
      if (scope != null) {
         scope.updateScope((nextComposer, it) -> SheetNavigationBarAppearanceEffect_Iv8Zu3U$lambda$1(color, forceDark, $changed, nextComposer, (int) it));
      }

   }

   private static final Unit SheetNavigationBarAppearanceEffect_Iv8Zu3U$lambda$0$0(View $view, long $color) {
      applySheetNavigationBarAppearance_4WTKRHQ($view, $color);
      return Unit.INSTANCE;
   }

   private static final Unit SheetNavigationBarAppearanceEffect_Iv8Zu3U$lambda$1(long $color, boolean $forceDark, int $changed, Composer $composer, int it) {
      SheetNavigationBarAppearanceEffect_Iv8Zu3U($color, $forceDark, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
      return Unit.INSTANCE;
   }
}
