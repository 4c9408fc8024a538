package com.yy.myuko.core.ui.foundation.widgets.toast;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 预设图标缓存 Toast 专用的 ImageVector 集合。
 */
@StabilityInferred(parameters = 0)
public final class ToastIcons {
    public static final ToastIcons INSTANCE = new ToastIcons();

    private ToastIcons() {
    }

    /**
     * Each icon is built on first access, tinted white, then reused for the process lifetime.
     * Kotlin's default lazy is synchronized, so concurrent first reads build it once.
     */
    private static final Lazy Success$delegate = LazyKt.lazy(() -> ToastIconsKt._access$createSuccessIcon_8_81llA(Color.Companion.getWhite_0d7_KjU()));
    private static final Lazy Error$delegate = LazyKt.lazy(() -> ToastIconsKt._access$createErrorIcon_8_81llA(Color.Companion.getWhite_0d7_KjU()));
    private static final Lazy Warning$delegate = LazyKt.lazy(() -> ToastIconsKt._access$createWarningIcon_8_81llA(Color.Companion.getWhite_0d7_KjU()));

    /**
     * Every call returns the same cached ImageVector instance.
     */
    public final ImageVector getSuccess() {
        return (ImageVector) Success$delegate.getValue();
    }

    public final ImageVector getError() {
        return (ImageVector) Error$delegate.getValue();
    }

    public final ImageVector getWarning() {
        return (ImageVector) Warning$delegate.getValue();
    }
}
