/*
 * Provides one shared composable lambda that draws the mandatory-update splash background. The
 * static field is built once when the class initializes, and the getter returns that same instance
 * on every call. When the lambda runs, it calls splashBackgroundContent, which either delegates to
 * MandatoryUpdateSplashBackground or skips its group.
 */
package com.yy.myuko.shared.presentation.app;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$MandatoryUpdateHostKt {
    public static final ComposableSingletons$MandatoryUpdateHostKt INSTANCE = new ComposableSingletons$MandatoryUpdateHostKt();

    private static Function2<Composer, Integer, Unit> splashBackgroundLambda = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-806338917,
            false, (Function2<Composer, Integer, Unit>) ($composer, $changed) -> splashBackgroundContent($composer, (int) $changed));

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(endOffset = 5834, key = -806338917, startOffset = 5797)
    private static final Unit splashBackgroundContent(Composer $composer, int $changed) {
        // The first argument is false only when the low two bits of $changed equal 2 (for example
        // $changed = 6 gives 2). The composer combines it with bit 0 to choose between running the
        // body and skipping.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // The trace start and end calls are both guarded by the same check, so they stay
            // paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-806338917, $changed, -1, "com.yy.myuko.shared.presentation.app.ComposableSingletons$MandatoryUpdateHostKt.lambda$-806338917.<anonymous> (MandatoryUpdateHost.kt:131)");
            }
            MandatoryUpdateHostKt.MandatoryUpdateSplashBackground($composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping to the group end keeps the composer's group structure consistent when the
            // body does not run.
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_806338917$shared_release() {
        return splashBackgroundLambda;
    }
}
