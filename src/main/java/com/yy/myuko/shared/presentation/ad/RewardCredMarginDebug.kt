package com.yy.myuko.shared.presentation.ad

/**
 * DEBUG 用：覆盖 rewarded 凭据截止时刻余量（秒）。
 *
 * 默认值：未设置 → null，使用正式常量
 */
object RewardCredMarginDebug {
    /**
     * parse(null) returns null, so currentSeconds always stays null.
     */
    val currentSeconds: Long? by lazy { parse(null) }

    /** null=正式常量;[0,86400]s=调整余量。 */
    fun parse(value: String?): Long? {
        val seconds = value?.trim()?.toLongOrNull() ?: return null
        // Zero is accepted here, so "0" gives a zero margin rather than null.
        // Out-of-range or non-integer text gives null.
        return seconds.takeIf { it in 0L until 86401L }
    }
}
