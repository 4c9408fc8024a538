/*
 * Exposes a single away-from-home threshold, in milliseconds, through a singleton.
 */
package com.yy.myuko.shared.presentation.screen.main.home;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 离开首页的刷新阈值，默认 30 分钟。
 */
@StabilityInferred(parameters = 0)
public final class HomeAwayRefreshDebug {
    public static final HomeAwayRefreshDebug INSTANCE = new HomeAwayRefreshDebug();
    /**
     * The lambda runs once, on the first getAwayMillis call. The cached boxed Long is then unboxed
     * through Number on every read.
     */
    private static final Lazy awayMillis$delegate = LazyKt.lazy(() -> 1800000L);
    public static final int $stable = 8;

    private HomeAwayRefreshDebug() {
    }

    public final long getAwayMillis() {
        return ((Number) awayMillis$delegate.getValue()).longValue();
    }
}
