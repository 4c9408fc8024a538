package com.yy.myuko.core.ui.foundation.effect;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;

public final class DarkStatusBarAppearanceKt {
   @Composable
   @FunctionKeyMeta(
      key = 1296690163,
      startOffset = 189,
      endOffset = 270
   )
   public static final void DarkStatusBarAppearance(Composer $composer, int $changed) {
      Composer $composer2 = $composer.startRestartGroup(1296690163);
      // This function has no parameters, so it skips whenever the composer allows it. Bit 1 of
      // $changed forces execution.
      if ($composer2.shouldExecute($changed != 0, $changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1296690163, $changed, -1, "com.yy.myuko.core.ui.foundation.effect.DarkStatusBarAppearance (DarkStatusBarAppearance.kt:6)");
         }

         // The value 6 marks the literal argument as static, so the callee never compares it
         // between recompositions.
         StatusBarIconsAppearance_androidKt.StatusBarIconsAppearance(true, $composer2, 6);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         $composer2.skipToGroupEnd();
      }

      ScopeUpdateScope scope = $composer2.endRestartGroup();
      if (scope != null) {
         scope.updateScope((nextComposer, it) -> DarkStatusBarAppearance$lambda$0($changed, nextComposer, (int) it));
      }
   }

   private static final Unit DarkStatusBarAppearance$lambda$0(int $changed, Composer $composer, int it) {
      // Or-ing in bit 1 forces the restarted call to execute instead of skipping, even though
      // nothing it depends on was reported changed.
      DarkStatusBarAppearance($composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
      return Unit.INSTANCE;
   }
}
