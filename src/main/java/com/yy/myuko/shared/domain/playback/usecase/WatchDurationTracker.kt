/*
 * Accumulates milliseconds of foreground playback from periodic samples and hands them out as
 * whole-second heartbeat amounts. sample measures the gap since the last playing tick. Once the
 * total reaches heartbeatSeconds, it returns up to 90 seconds and keeps the excess and sub-second
 * remainder. flush drains everything left. startSession or a source change clears the tick
 * reference so the next gap is not counted.
 */
package com.yy.myuko.shared.domain.playback.usecase

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * 观看时长计数器：仅在实际播放且前台时累计。
 */
class WatchDurationTracker(private val heartbeatSeconds: Int = 90) {
    private var accumulatedMillis: Long = 0L
    private var lastPlayingAtMillis: Long? = null
    private var sessionId: String? = null
    private var sourceKey: String? = null

    @OptIn(ExperimentalUuidApi::class)
    fun newSessionId(): String = Uuid.random().toString()

    /** 源切换：只清计时参照，不 flush。 */
    fun onSourceChanged(sourceKey: String?) {
        if (this.sourceKey == sourceKey) return
        this.sourceKey = sourceKey
        lastPlayingAtMillis = null
    }

    fun sample(isActuallyPlaying: Boolean, isAppInForeground: Boolean, nowMillis: Long): Int? {
        if (isActuallyPlaying && isAppInForeground) {
            val previousTick = lastPlayingAtMillis
            lastPlayingAtMillis = nowMillis
            // The first playing sample only sets the reference, so nothing is counted until a
            // second one arrives.
            if (previousTick == null) return null
            accumulatedMillis += (nowMillis - previousTick).coerceAtLeast(0L)
            return takeHeartbeatIfReady()
        }

        // A stop still credits the time since the last playing tick before the reference is
        // cleared.
        lastPlayingAtMillis?.let { previousTick ->
            accumulatedMillis += (nowMillis - previousTick).coerceAtLeast(0L)
        }
        lastPlayingAtMillis = null
        return takeHeartbeatIfReady()
    }

    private fun takeHeartbeatIfReady(): Int? {
        if (accumulatedMillis < heartbeatSeconds * MILLIS_PER_SECOND) return null
        // Example: 185,400 ms gives 185 s, capped to 90, leaving 95,400 ms for later heartbeats.
        val sendSeconds = (accumulatedMillis / MILLIS_PER_SECOND).toInt().coerceAtMost(MAX_REPORT_SECONDS)
        accumulatedMillis -= sendSeconds * MILLIS_PER_SECOND
        return sendSeconds.takeIf { it > 0 }
    }

    /**
     * 取走当前待发的秒数并清零（为 0 时返回 null）。
     */
    fun flush(isActuallyPlaying: Boolean, isAppInForeground: Boolean, nowMillis: Long): Int? {
        if (isActuallyPlaying && isAppInForeground) {
            lastPlayingAtMillis?.let { previousTick ->
                accumulatedMillis += (nowMillis - previousTick).coerceAtLeast(0L)
            }
        } else {
            lastPlayingAtMillis = null
        }
        lastPlayingAtMillis = null
        // Unlike a heartbeat, the flushed amount is not capped at 90 and the sub-second rest is
        // discarded.
        val seconds = (accumulatedMillis / MILLIS_PER_SECOND).toInt()
        accumulatedMillis = 0L
        return seconds.takeIf { it > 0 }
    }

    /** 开始新的观看会话；会话标识为空白时直接抛错。 */
    fun startSession(newSessionId: String) {
        if (newSessionId.isBlank()) {
            throw IllegalArgumentException("观看会话标识不能为空")
        }
        sessionId = newSessionId
        sourceKey = null
        lastPlayingAtMillis = null
        accumulatedMillis = 0L
    }

    companion object {
        private const val MILLIS_PER_SECOND: Long = 1_000L // 毫秒→秒
        private const val MAX_REPORT_SECONDS: Int = 90 // 单次上报秒数上限
    }
}
