/*
 * Singleton exposing the fixed total cap for the episode-switch loading overlay through a lazily
 * cached value.
 */
package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 切集 loading 遮罩总上限（毫秒），固定 12s。
 */
@StabilityInferred(parameters = 0)
public final class SwitchAdTotalCap {
    public static final SwitchAdTotalCap INSTANCE = new SwitchAdTotalCap();

    private SwitchAdTotalCap() {}

    private static final Lazy currentMsLazy = LazyKt.lazy(
        () -> 12_000L
    );

    public final long getCurrentMs() {
        // The lazy holder returns an Object, so it is cast to Number and unboxed, giving 12000.
        return ((Number) currentMsLazy.getValue()).longValue();
    }
}
