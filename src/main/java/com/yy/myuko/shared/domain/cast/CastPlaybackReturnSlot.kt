/*
 * Keeps at most one return token. Every read and write goes through one lock, and set records the
 * write time from an injectable millisecond clock. peek and consume hand out the token only when
 * its videoId matches and its age is no more than the TTL, and an expired token is cleared on
 * read.
 */
package com.yy.myuko.shared.domain.cast

import kotlin.time.TimeSource

/**
 * 投放回跳令牌的原子单槽：读、比对、清除在同一把锁内一拍完成，
 * 避免拍间闪进的新令牌被旧调用清掉。
 *
 * 老化：令牌写入后超过 [RETURN_TOKEN_TTL]（10 分钟）未取即作废。
 *
 * 钟口可注入；默认读单调钟（只取毫秒）。
 */
class CastPlaybackReturnSlot(private val nowMs: () -> Long = { slotClockOrigin.elapsedNow().inWholeMilliseconds }) {
    private var value: CastPlaybackReturn? = null
    private var setAtMs = 0L
    private val lock = Any()

    /** 槽内有效令牌（非空且未过 TTL）；过期则清槽。须在锁内调用。 */
    private fun liveLocked(): CastPlaybackReturn? {
        val token = value ?: return null
        // The check uses <=, so a token exactly 600000 ms old is still valid.
        return token.takeIf { nowMs() - setAtMs <= RETURN_TOKEN_TTL }
            ?: run { value = null; null }
    }

    /** 读-比-清原子化：videoId 一致才当场清槽交出，否则原样留在槽内。 */
    fun consume(videoId: String): CastPlaybackReturn? = synchronized(lock) {
        // On a videoId mismatch the token stays in the slot for its own page.
        liveLocked()?.takeIf { it.videoId == videoId }?.also { value = null }
    }

    /** 只读不清：videoId 一致时返回槽内有效令牌。 */
    fun peek(videoId: String): CastPlaybackReturn? = synchronized(lock) {
        liveLocked()?.takeIf { it.videoId == videoId }
    }

    // set(null) also restamps the write time.
    fun set(value: CastPlaybackReturn?) = synchronized(lock) { this.value = value; setAtMs = nowMs() }

    fun clear() = synchronized(lock) { value = null }

    companion object {
        private const val RETURN_TOKEN_TTL = 600_000L
    }
}

/**
 * The default clock counts milliseconds from this mark, so its readings start near 0.
 */
private val slotClockOrigin = TimeSource.Monotonic.markNow()
