package com.yy.myuko.shared.presentation.screen.episode.component;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 播放器缓冲/加载指示的显示节奏参数。
 *
 *  - [getShowDelayMs]：进入 Buffering 后等多久才显示 icon；低于这个阈值认为短暂抖动，不打扰用户。
 *  - [getMinVisibleMs]：显示后最少保留多久；用于避免极短的 Buffering 让 icon 闪一下就消失。
 */
@StabilityInferred(parameters = 0)
public final class PlayerLoadingTiming {
    @org.jetbrains.annotations.NotNull()
    public static final com.yy.myuko.shared.presentation.screen.episode.component.PlayerLoadingTiming INSTANCE = new com.yy.myuko.shared.presentation.screen.episode.component.PlayerLoadingTiming();
    /**
     * kotlin.lazy computes on first read and caches the result. Its default mode is synchronized,
     * so concurrent first reads see one value.
     */
    private static final Lazy<Long> showDelayMs$delegate = LazyKt.lazy(() -> computeShowDelayMs());
    private static final Lazy<Long> minVisibleMs$delegate = LazyKt.lazy(() -> computeMinVisibleMs());
    public static final int $stable = 8;
    private PlayerLoadingTiming() {
        super();
    }
    public final long getShowDelayMs() {
        // Each call unboxes the cached Long; the compute method runs at most once.
        return showDelayMs$delegate.getValue().longValue();
    }
    public final long getMinVisibleMs() {
        return minVisibleMs$delegate.getValue().longValue();
    }
    private static long computeShowDelayMs() {
        // With these values, a 250 ms buffering never shows the icon. A 400 ms one shows it at 300
        // ms and keeps it until at least 800 ms.
        return 300L;
    }
    private static long computeMinVisibleMs() {
        return 500L;
    }
}
