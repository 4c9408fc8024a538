package com.yy.myuko.shared.presentation.screen.device;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme;
import com.yy.myuko.shared.presentation.widget.TextWidgetsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$DeviceManageScreenKt {
    public static final ComposableSingletons$DeviceManageScreenKt INSTANCE = new ComposableSingletons$DeviceManageScreenKt();

    /**
     * Held statically so the same lambda instance is reused; the key 1880389572 must match the one
     * in traceEventStart and FunctionKeyMeta.
     */
    private static Function2<Composer, Integer, Unit> lambda$1880389572 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(1880389572, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public final Unit invoke(Composer composer, Integer changed) {
            return ComposableSingletons$DeviceManageScreenKt.lambda_1880389572$lambda$0(composer, changed.intValue());
        }
    });

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(endOffset = 11138, key = 1880389572, startOffset = 10879)
    private static final Unit lambda_1880389572$lambda$0(Composer composer, int i) {
        // Low two bits equal to 2 mean no input changed, so the body may be skipped;
        // skipToGroupEnd then keeps the composer's groups aligned.
        if (composer.shouldExecute((i & 3) != 2, i & 1)) {
            // Trace start and end are both gated on isTraceInProgress, so they stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1880389572, i, -1, "com.yy.myuko.shared.presentation.screen.device.ComposableSingletons$DeviceManageScreenKt.lambda$1880389572.<anonymous> (DeviceManageScreen.kt:275)");
            }
            TextStyle bodyMedium = MyukoTheme.INSTANCE.getTypography(composer, MyukoTheme.$stable).getBodyMedium();
            FontWeight medium = FontWeight.Companion.getMedium();
            // Fixed label text in bodyMedium with medium weight and the theme's anti text and icon
            // color.
            TextWidgetsKt.SingleText__4IGK_g("将本机设为主设备", null, MyukoTheme.INSTANCE.getColorScheme(composer, MyukoTheme.$stable).getTextAndIconColorAnti_0d7_KjU(), 0L, null, medium, null, 0L, null, null, 0L, 0, false, 0, 0, null, bodyMedium, composer, 196614, 0, 65498);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        }
        composer.skipToGroupEnd();
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1880389572$shared_release() {
        return lambda$1880389572;
    }
}
