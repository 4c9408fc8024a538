package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import com.yy.myuko.core.platform.LoggerKt;
import com.yy.myuko.core.system.window.DeviceOrientation;
import com.yy.myuko.core.ui.foundation.layout.PlatformWindowKt;
import com.yy.myuko.shared.domain.ad.AdOrientation;

import kotlin.NoWhenBranchMatchedException;

public final class WindowAdOrientationKt {
    /**
     * Reads the device orientation from the local platform window, so it recomposes when that
     * value changes.
     */
    @Composable
    /** 当前窗口广告方向，由设备方向决定。 */
    @FunctionKeyMeta(startOffset = 692, endOffset = 1144, key = -2113878922)
    public static final AdOrientation currentWindowAdOrientation(Composer composer, int $changed) {
        // Trace start and end wrap the body and must stay paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2113878922, $changed, -1, "com.yy.myuko.shared.presentation.ad.currentWindowAdOrientation (WindowAdOrientation.kt:20)");
        }

        DeviceOrientation deviceOrientation = composer.consume(PlatformWindowKt.getLocalPlatformWindow()).getDeviceOrientation();
        final AdOrientation orientation;
        // Only landscape and portrait are mapped. Any other value throws rather than guessing an
        // orientation, and a null one fails at the switch.
        switch (deviceOrientation) {
            case LANDSCAPE:
                orientation = AdOrientation.Landscape;
                break;
            case PORTRAIT:
                orientation = AdOrientation.Portrait;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        Logger log = WindowAdOrientationKt.logger;
        String tag = log.getTag();
        Severity severity = Severity.Debug;
        // The severity check comes first so the message string is built only when debug logging is
        // enabled.
        if (log.getConfig().getMinSeverity().compareTo(severity) <= 0) {
            log.processLog(severity, tag, null, "Current window ad orientation.deviceOrientation = " + deviceOrientation + ", resolved = " + orientation);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return orientation;
    }

    private static final Logger logger = LoggerKt.logger("AdOrientation");
}
