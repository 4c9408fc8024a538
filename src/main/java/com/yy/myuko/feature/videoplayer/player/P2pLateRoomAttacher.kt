/*
 * Attaches a P2P room after open when the engine was not ready at that moment. onOpen stores the
 * room and registers a P2pHost engine-ready listener whose callback posts tick. tick asks decide
 * whether to attach, wait, or give up. Attach and give-up both clear the room and the listener
 * through finish. openSeq numbers every open and close, so ticks left over from an older open stop
 * at once.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.core.platform.logger

// 打开时 P2P 引擎尚未就绪的惰性挂房状态机：引擎就绪后按 decide 每 500ms 轮询一次，
// 满足条件时调用 attach 挂载 pendingRoom。
class P2pLateRoomAttacher(
    private val owner: Any,
    private val isMao: () -> Boolean?,
    private val firstFrameRendered: () -> Boolean,
    private val bufferAheadMs: () -> Long,
    private val attach: (room: String) -> Boolean?,
    private val postDelayed: (delayMs: Long, run: () -> Unit) -> Unit,
    private val engineReadyNow: () -> Boolean = P2pHost::isEngineReady,
) {
    enum class Step { ATTACH, WAIT, GIVE_UP }

    /**
     * Incremented by every onOpen and onClose. Each posted tick captures the value that was
     * current when its open ran.
     */
    private var openSeq = 0L
    private var pendingRoom: String? = null

    fun onOpen(pendingRoom: String?) {
        openSeq += 1L
        val generation = openSeq
        if (pendingRoom == null) {
            this.pendingRoom = null
            P2pHost.removeEngineReadyListener(owner)
            return
        }
        // The engine is already ready at open, so no late attach is set up. Any earlier room and
        // listener are cleared.
        if (engineReadyNow()) {
            this.pendingRoom = null
            P2pHost.removeEngineReadyListener(owner)
            return
        }
        this.pendingRoom = pendingRoom
        P2pHost.addEngineReadyListener(owner) {
            postDelayed(0L) { tick(generation, 0) }
        }
        // 注册与就绪通知可能交错；注册后再读一次状态。
        if (engineReadyNow()) postDelayed(0L) { tick(generation, 0) }
    }

    fun onClose() {
        openSeq += 1L
        pendingRoom = null
        P2pHost.removeEngineReadyListener(owner)
    }

    private fun finish() {
        pendingRoom = null
        P2pHost.removeEngineReadyListener(owner)
    }

    internal fun tick(generation: Long, tries: Int) {
        // A newer open or a close has run since this tick was posted, so the tick stops without
        // rescheduling.
        if (generation != openSeq) return
        val room = pendingRoom ?: return
        val mao = isMao()
        when (decide(
            mao = mao,
            firstFrameRendered = firstFrameRendered(),
            bufferAheadMs = bufferAheadMs(),
            tries = tries,
        )) {
            // Each wait posts the next tick with tries+1. This is the only path that keeps the
            // loop alive.
            Step.WAIT -> postDelayed(500L) { tick(generation, tries + 1) }
            Step.GIVE_UP -> {
                finish()
                log.i { "p2p_late_room give_up tries=$tries mao=${isMao()} first_frame=${firstFrameRendered()}" }
            }
            Step.ATTACH -> {
                finish()
                val bufMs = bufferAheadMs()
                // An exception from attach is treated like false. finish has already run, so no
                // retry follows in either case.
                val handled = runCatching { attach(room) }.getOrDefault(false)
                when (handled) {
                    true -> log.i { "p2p_late_room attach sent room=$room tries=$tries buf_ms=$bufMs" }
                    false -> log.w { "p2p_late_room attach not sent room=$room" }
                    // attach 返回 null：当前内核不支持挂房，继续走 CDN。
                    null -> log.w { "p2p_late_room attachP2pRoom unavailable in this kernel, stay cdn" }
                }
            }
        }
    }

    companion object {
        private val log = logger("P2pLateRoom")

        // 决策纯函数。
        // mao=false → 放弃
        // tries≥12 → 已起播且 mao=true 时挂，否则放弃
        // mao=null 或未起播 → 等；起播后 buf<3000 → 等；≥3000 → 挂
        internal fun decide(mao: Boolean?, firstFrameRendered: Boolean, bufferAheadMs: Long, tries: Int): Step {
            if (mao == false) return Step.GIVE_UP
            // For example, at tries=12 with the first frame shown, mao=true attaches while
            // mao=null gives up. With 500 ms waits, that tick comes about 6 s after the first.
            if (tries >= 12) {
                return if (firstFrameRendered && mao == true) Step.ATTACH else Step.GIVE_UP
            }
            if (mao == null || !firstFrameRendered) return Step.WAIT
            return if (bufferAheadMs < 3_000) Step.WAIT else Step.ATTACH
        }
    }
}
