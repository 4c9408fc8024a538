package com.yy.myuko.shared.domain.splash.usecase

/**
 * DEBUG 用：开屏 memo 的最大时效（毫秒）。
 *
 * 默认值：未设置 → 使用 24 小时默认。
 */
object SplashMemoDebugMaxAge {
    /**
     * parse(null) always returns the 24 hour default, so currentMs is fixed once read.
     */
    val currentMs: Long by lazy { parse(null) }

    /** 默认 24h；仅接受 [1,86400] 秒。 */
    fun parse(value: String?): Long {
        // Whole seconds only. "0", "86401", decimals or non-numbers fall back to the
        // default. E.g. " 60 " gives 60000 ms.
        val seconds = value?.trim()?.toLongOrNull()
        if (seconds != null && 1L <= seconds && seconds < 86401L) {
            return seconds * 1000L
        }
        return 86_400L * 1000L
    }
}
