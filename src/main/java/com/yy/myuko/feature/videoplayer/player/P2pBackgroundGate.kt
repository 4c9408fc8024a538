/*
 * Combines per-owner reports into one quiesce state, with all mutable state guarded by the
 * instance lock. report and forget update the identity-keyed map, then call recompute. recompute
 * either cancels the timer and un-quiesces, or schedules fire through the injected schedule.
 * onQuiesce and onResume run outside the lock, each with a fresh generation.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.IdentityHashMap

/**
 * P2P 后台闸门：按 owner 汇总上报值。
 * - 所有 owner 都报 true 时开始计时，quiesceAfterMs 后仍如此则调用 onQuiesce。
 * - 任一 owner 报 false 时撤销计时；若已经静默则调用 onResume。
 */
internal class P2pBackgroundGate(
    private val schedule: (delayMs: Long, run: () -> Unit) -> Cancellable,
    private val onQuiesce: (generation: Long) -> Unit,
    private val onResume: (generation: Long) -> Unit,
    private val quiesceAfterMs: Long = 8_000L,
) {
    fun interface Cancellable {
        fun cancel()
    }

    /** 某个 owner 的登记值；true = 该 owner 允许静默，false = 该 owner 仍需要 P2P。 */
    private val owners = IdentityHashMap<Any, Boolean>()
    private var quiesced = false
    /**
     * Identity token of the live timer. fire compares it with !==, so a callback whose timer was
     * cancelled or replaced does nothing, even if cancel came too late.
     */
    private var pendingToken: Any? = null
    private var pendingHandle: Cancellable? = null
    /**
     * Bumped on every quiesce and every resume, so each callback receives a larger value than the
     * one before it.
     */
    private var generation = 0L

    /** null 表示注销该 owner。 */
    fun report(owner: Any, allowP2p: Boolean?) {
        val wake: Long? = synchronized(this) {
            if (allowP2p == null) owners.remove(owner) else owners[owner] = allowP2p
            recompute()
        }
        // Invoked after leaving synchronized, so the resume callback never runs while holding the
        // gate's lock.
        if (wake != null) onResume(wake)
    }

    /** 组件被释放：等同于注销 owner。 */
    fun forget(owner: Any) {
        val wake: Long? = synchronized(this) {
            owners.remove(owner)
            recompute()
        }
        if (wake != null) onResume(wake)
    }

    private fun cancelPending() {
        pendingHandle?.cancel()
        pendingHandle = null
        pendingToken = null
    }

    // 计时到期：仅当计时未被撤销、尚未静默且没有 owner 报 false 时才静默。
    private fun fire(token: Any) {
        val firedGeneration: Long = synchronized(this) {
            if (pendingToken !== token) return
            pendingToken = null
            pendingHandle = null
            if (quiesced) return
            if (owners.values.any { !it }) return
            quiesced = true
            ++generation
        }
        onQuiesce(firedGeneration)
    }

    // 返回非 null 表示需要以该 generation 恢复。
    private fun recompute(): Long? {
        val anyActive = owners.values.any { !it }
        // An empty map is neither active nor idle. It schedules nothing and leaves any pending
        // timer or quiesced state as it is.
        val allIdle = !anyActive && owners.isNotEmpty()
        if (anyActive) {
            cancelPending()
            if (quiesced) {
                quiesced = false
                return ++generation
            }
        } else if (allIdle && !quiesced && pendingToken == null) {
            val token = Any()
            pendingToken = token
            pendingHandle = schedule(quiesceAfterMs) { fire(token) }
        }
        return null
    }

    companion object
}
