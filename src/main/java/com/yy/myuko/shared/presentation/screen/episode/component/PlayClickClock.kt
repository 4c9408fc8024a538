/*
 * Tracks one play click and how long it sat deferred. markClick starts a record, markDeferred and
 * markReplayed open and close deferral spans that add up into blockedMs, and read reports the
 * click's age and total deferral and expires stale records.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 记录用户最近一次点击播放的时间，以及这次点击之后被暂存（未能立刻下发播放指令）
 * 的累计时长。所有操作都在同一把锁内进行。
 */
class PlayClickClock(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private var clickAtMs: Long? = null
    private var deferredAtMs: Long? = null
    private var blockedMs: Long = 0L

    /** 记录一次点击；已有记录时保留原记录，[force] 为 true 时覆盖。 */
    fun markClick(force: Boolean = false) {
        synchronized(lock) {
            // Without force, a second click keeps the first timestamp, so the age is measured from
            // the earliest pending click.
            if (force || clickAtMs == null) {
                clickAtMs = nowMs()
                deferredAtMs = null
                blockedMs = 0L
            }
        }
    }

    /** 标记当前点击被暂存（未立刻下发播放）；重复调用只记第一次。 */
    fun markDeferred() {
        synchronized(lock) {
            // Does nothing when there is no click on record or a deferral span is already open.
            if (clickAtMs != null && deferredAtMs == null) deferredAtMs = nowMs()
        }
    }

    /** 标记暂存的点击已补发，把这段暂存时长计入累计。 */
    fun markReplayed() {
        synchronized(lock) {
            deferredAtMs?.let {
                // Example: deferred at 1000 and replayed at 1600 adds 600 ms.
                blockedMs += nowMs() - it
                deferredAtMs = null
            }
        }
    }

    /** 清除当前记录。 */
    fun cancel() {
        synchronized(lock) {
            reset()
        }
    }

    /**
     * 读取最近一次点击的读数；[consume] 为 true 时读后清除记录。
     *
     * `null`：没有点击记录，或点击已超过 [windowMs]（此时同时清除记录）。
     *
     * `deferredBlockedMs` 为已累计的暂存时长加上仍在进行中的暂存时长。
     */
    fun read(
        consume: Boolean,
        windowMs: Long = 120_000L,
    ): Reading? =
        synchronized(lock) {
            val at = clickAtMs ?: return null
            val now = nowMs()
            val age = now - at
            if (age > windowMs) {
                reset()
                return null
            }
            // Example: click at 0, a deferral from 500 to 800, another deferral from 900, read at
            // 1000: sinceClickMs is 1000 and deferredBlockedMs is 300 + 100 = 400.
            val reading = Reading(sinceClickMs = age, deferredBlockedMs = blockedMs + (deferredAtMs?.let { now - it } ?: 0L))
            if (consume) reset()
            reading
        }

    data class Reading(
        val sinceClickMs: Long,
        val deferredBlockedMs: Long,
    )

    private fun reset() {
        clickAtMs = null
        deferredAtMs = null
        blockedMs = 0L
    }

    companion object {
        /** 进程级共享实例。 */
        val shared = PlayClickClock()
    }
}
