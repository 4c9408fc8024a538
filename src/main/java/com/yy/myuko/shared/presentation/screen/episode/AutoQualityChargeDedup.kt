package com.yy.myuko.shared.presentation.screen.episode

/**
 * 自动画质一次性防抖：同 (videoId, ep, toCode) 只登记一次。
 *
 * claim() 原子幂等：true=首次，false=重复。toCode 大写归一。
 */
class AutoQualityChargeDedup {
    private val lock = Any()
    /**
     * Entries are never removed, so a claim lasts as long as this instance.
     */
    private val claimed = mutableSetOf<String>()

    /**
     * Uppercasing toCode makes "1080p" and "1080P" share one entry, e.g. "v1|3|1080P".
     */
    private fun key(videoId: String, index: Int, code: String): String = "$videoId|$index|${code.uppercase()}"

    /** 首次返 true 并登记；已登记返 false。 */
    fun claim(videoId: String, index: Int, toCode: String): Boolean = synchronized(lock) { claimed.add(key(videoId, index, toCode)) }

    /** 只读判定（绝不登记；已 claim → true）。 */
    fun isClaimed(videoId: String, index: Int, toCode: String): Boolean = synchronized(lock) { key(videoId, index, toCode) in claimed }
}
