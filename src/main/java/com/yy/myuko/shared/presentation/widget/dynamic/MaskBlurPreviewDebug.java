/*
 * Debug switch that exposes a blur mode, resolved once on the first getMode call through a Kotlin
 * lazy holder. initialMode returns null, so getMode yields null.
 */
package com.yy.myuko.shared.presentation.widget.dynamic;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

@StabilityInferred(parameters = 0)
public final class MaskBlurPreviewDebug {
    public static final int $stable = 8;
    @org.jetbrains.annotations.NotNull()
    public static final com.yy.myuko.shared.presentation.widget.dynamic.MaskBlurPreviewDebug INSTANCE = new MaskBlurPreviewDebug();
    @org.jetbrains.annotations.NotNull()
    private static final Lazy lazyMode = LazyKt.lazy(() -> initialMode());
    
    private MaskBlurPreviewDebug() {
        super();
    }
    
    @org.jetbrains.annotations.Nullable()
    public final com.yy.myuko.shared.presentation.widget.dynamic.MaskGradientBlur.Mode getMode() {
        return (com.yy.myuko.shared.presentation.widget.dynamic.MaskGradientBlur.Mode) lazyMode.getValue();
    }
    
    private static final com.yy.myuko.shared.presentation.widget.dynamic.MaskGradientBlur.Mode initialMode() {
        return null;
    }
}
