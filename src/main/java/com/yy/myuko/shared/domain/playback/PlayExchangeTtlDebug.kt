package com.yy.myuko.shared.domain.playback

/** DEBUG 用：播放交换令牌的有效期（毫秒）；未设置 → null。 */
object PlayExchangeTtlDebug {
    private val SECONDS_RANGE = 1L..3600L

    /**
     * This is evaluated once on first access and then cached for the life of the process. Later
     * reads never parse again.
     */
    val currentMs: Long? by lazy { parse(null) }

    // Parses a seconds value within SECONDS_RANGE and returns it in milliseconds, or null.
    fun parse(rawValue: String?): Long? {
        // Surrounding whitespace is accepted, so " 30 " parses as 30.
        // Non-numeric text, decimals, or numbers too large for a long all produce null.
        // Both ends are inclusive, so 1 and 3600 pass while 0 and 3601 give null.
        // The largest result is 3600 * 1000 = 3,600,000, which cannot overflow a long.
        return rawValue?.trim()?.toLongOrNull()?.takeIf { it in SECONDS_RANGE }?.let { it * 1000 }
    }
}
