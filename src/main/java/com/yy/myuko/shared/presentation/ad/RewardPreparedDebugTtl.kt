package com.yy.myuko.shared.presentation.ad

/**
 * DEBUG 用：覆盖激励 prepared TTL 上限（秒）。
 *
 * 默认值：未设置 → null，使用正式常量
 */
object RewardPreparedDebugTtl {
    /**
     * parse(null) is null, so currentSeconds always stays null.
     */
    val currentSeconds: Long? by lazy { parse(null) }

    /** null=正式常量;[1,86400]s=调整有效上限。 */
    fun parse(value: String?): Long? {
        val seconds = value?.trim()?.toLongOrNull() ?: return null
        // Zero is rejected, so an override is at least one second. "0", "86401" or
        // decimals give null; "300" gives 300.
        return seconds.takeIf { it in 1L until 86401L }
    }
}
