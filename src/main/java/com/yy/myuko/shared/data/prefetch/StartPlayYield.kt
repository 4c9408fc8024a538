/*
 * Holds one start-play flag that prefetch gating observes through active. begin sets the flag for
 * a video and arms a cancellable cap timer on the supplied scope. end clears it when the video
 * matches, and the timer clears it after capMs otherwise. Mutable fields change only under lock. A
 * sequence number ties each timer to the begin that launched it, so a timer left over from an
 * earlier begin can never clear a later one.
 */
package com.yy.myuko.shared.data.prefetch

import co.touchlab.kermit.Logger

import kotlinx.atomicfu.locks.SynchronizedObject
import kotlinx.atomicfu.locks.synchronized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「起播让行」(有界):
 *
 * 正在起播时预读不抢占网络带宽,起播后自动恢复。
 * `begin` 置位,`end` 清除;按 `videoId` 关联,`end` 传 null 时默认归属当前集
 * (只在传入别的视频时忽略)。
 *
 * 关键不变量:**10s 硬顶兜底**无论如何必清 —— 任何极端路径都不会让预读永久停摆。
 * 默认 [log] 以 `Prefetch` tag 写 Info 日志。
 */
internal class StartPlayYield(
    private val scope: CoroutineScope,
    private val capMs: Long = START_PLAY_CAP_MS,
    private val log: (String) -> Unit = { Logger.withTag("Prefetch").i { it } },
) {
    private val lock = SynchronizedObject()
    private val _active = MutableStateFlow(false)
    private var videoId: String? = null
    // Incremented on every begin; each timer keeps its own copy and compares it to spot a newer
    // begin.
    private var seq: Long = 0L
    private var capJob: Job? = null

    val active: StateFlow<Boolean> = _active.asStateFlow()

    /** 起播置位:置 active + 记 videoId + 重启 [capMs] 硬顶(纯状态,无 IO)。 */
    fun begin(videoId: String) {
        synchronized(lock){
            seq += 1
            val mySeq = seq
            this.videoId = videoId
            // Cancelling before re-arming means a repeated begin restarts the full capMs window
            // instead of inheriting the old deadline.
            capJob?.cancel()
            _active.value = true
            capJob = scope.launch {
                delay(capMs)
                val expired = synchronized(lock) {
                    // Re-checked under the lock after the delay because end or a newer begin may
                    // have run while the timer slept.
                    if (seq == mySeq && _active.value) {
                        clearLocked()
                        true
                    } else {
                        false
                    }
                }
                if (expired) {
                    // This is the begin parameter captured by the coroutine, not the field, which
                    // clearLocked has already set to null.
                    log("prefetch_yield_end reason=cap video=$videoId")
                }
            }
        }
        log("prefetch_yield_begin video=$videoId")
    }

    /** 起播完成:按 videoId 关联,null 默认归属当前集;幂等(非激活/不匹配均忽略)。 */
    fun end(videoId: String?, reason: String) {
        synchronized(lock) {
            if (!_active.value) return
            // A null id always counts as a match, so it clears whichever video is active.
            if (videoId != null && videoId != this.videoId) return
            clearLocked()
        }
        log("prefetch_yield_end reason=$reason video=${videoId ?: "-"}")
    }

    private fun clearLocked() {
        capJob?.cancel()
        capJob = null
        videoId = null
        _active.value = false
    }

    private companion object {
        /** 起播硬顶兜底(ms) — 防极端路径让预读永久停摆。 */
        const val START_PLAY_CAP_MS: Long = 10_000L
    }
}
