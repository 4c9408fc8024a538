package com.yy.myuko.shared.domain.splash.usecase;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * DEBUG 用：开屏 memo 的最大时效（毫秒）。
 *
 * 默认值：未设置 → 使用 24 小时默认。
 */
@StabilityInferred(parameters = 0)
public final class SplashMemoDebugMaxAge {
    public static final SplashMemoDebugMaxAge INSTANCE = new SplashMemoDebugMaxAge();

    private SplashMemoDebugMaxAge() {}

    /**
     * parse(null) always returns the 24 hour default, so currentMs is fixed once read.
     */
    private static final Lazy currentMsLazy = LazyKt.lazy(
        () -> INSTANCE.parse(null)
    );

    public final long getCurrentMs() {
        return ((Number) currentMsLazy.getValue()).longValue();
    }

    /** 默认 24h；仅接受 [1,86400] 秒。 */
    public final long parse(String value) {
        if (value != null) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed != null) {
                Long seconds = StringsKt.toLongOrNull(trimmed);
                // Whole seconds only. "0", "86401", decimals or non-numbers fall back to the
                // default. E.g. " 60 " gives 60000 ms.
                if (seconds != null && 1L <= seconds && seconds < 86401L) {
                    return seconds * 1000L;
                }
            }
        }
        return 86_400L * 1000L;
    }
}
