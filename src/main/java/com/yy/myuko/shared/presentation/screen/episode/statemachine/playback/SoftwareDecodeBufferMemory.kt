/*
 * Remembers only one entry overall, not one per key. A live reading overwrites the entry, and a
 * missing reading falls back to it only for the same key and while it is fresh.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * 按 key 记住最近一次读到的缓冲领先量（aheadMs），读不到时在限定条件下回落到记忆值。
 */
internal class SoftwareDecodeBufferMemory(private val timeSource: TimeSource) {
    /** 当次读数 + 新鲜度：`live` 本次读到；`last` 读不到回落记忆值，[ageMs] 标其年龄。 */
    data class Reading(val aheadMs: Long, val source: String, val ageMs: Long = 0L)

    private var last: Entry? = null

    /**
     * [liveAheadMs] 本次读到即刷记忆；读不到回落记忆值——但跨集（[key] 换了）或超 [MAX_AGE] 不回落。
     */
    fun read(key: String, liveAheadMs: Long?): Reading? {
        if (liveAheadMs != null) {
            last = Entry(key, liveAheadMs, timeSource.markNow())
            return Reading(liveAheadMs, SOURCE_LIVE)
        }
        val e = last
        // A live read for another key has already replaced the entry, so fallback serves only the
        // most recently read key.
        if (e == null || e.key != key) return null
        val age = e.at.elapsedNow()
        // The comparison is strict. At 4,000 ms old the result is Reading(aheadMs, "last", 4000).
        // At exactly 5,000 ms the entry still counts, and past 5,000 ms the result is null.
        if (age > MAX_AGE) return null
        return Reading(e.aheadMs, SOURCE_LAST, age.inWholeMilliseconds)
    }

    class Entry(val key: String, val aheadMs: Long, val at: TimeMark)

    companion object {
        private const val SOURCE_LIVE = "live"
        private const val SOURCE_LAST = "last"
        private val MAX_AGE = 5_000.milliseconds
    }
}
