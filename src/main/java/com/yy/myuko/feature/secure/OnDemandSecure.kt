/*
 * Reference-counts the calls made through the wrapper so that the delegate stays started only
 * while it is in use. Every start or snapshot takes a slot under `lock` and cancels any pending
 * idle close. When the last slot is released, a single delayed idle close is scheduled. An
 * explicit close drops the hold immediately.
 */
package com.yy.myuko.feature.secure

import android.content.Context

/**
 * 按需绑定的 [Secure]：每次调用前启动并持有 [delegate]，最后一个进行中的调用结束后经 [schedule]
 * 安排 [idleMs] 后的空闲关闭。
 */
internal class OnDemandSecure(
    private val context: Context,
    private val delegate: Secure,
    // 延时执行动作，返回取消该动作的函数。
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
    private val isMainThread: () -> Boolean,
    // 等待 delegate 就绪，最多等待给定毫秒；仅在非主线程调用。
    private val awaitReady: (Long) -> Boolean,
    private val idleMs: Long = 60_000L,
    private val readyTimeoutMs: Long = 2_500L,
    private val log: (String) -> Unit = {},
) : Secure {

    private val lock = Any()
    // Set from the first start or snapshot until close or idle close. It decides whether a bind is
    // logged and whether the delegate is closed.
    private var held = false
    // Counts calls currently between entry and release. An idle close is scheduled only when this
    // count returns to 0.
    private var inFlight = 0
    // Cancel handle for the pending idle close; it is null when none is pending.
    private var cancelIdle: (() -> Unit)? = null

    override fun snapshot(ortho: Int, border: Int): SecureSignalSnapshot {
        val needBind = synchronized(lock) {
            inFlight++
            cancelIdle?.invoke(); cancelIdle = null
            // The delegate is started on every call, not only on a fresh bind. Failures are
            // swallowed so that the snapshot still proceeds.
            runCatching { delegate.start(context) }
            val fresh = !held; held = true; fresh
        }
        if (needBind) log("secure_ondemand bind")
        // The blocking wait happens only off the main thread; main-thread callers read the
        // snapshot without waiting.
        if (!isMainThread()) runCatching { awaitReady(readyTimeoutMs) }
        try {
            return delegate.snapshot(ortho, border)
        } finally {
            synchronized(lock) {
                inFlight--
                if (inFlight == 0 && held) {
                    // The earlier handle is cancelled first, so at most one idle close is ever
                    // pending.
                    cancelIdle?.invoke()
                    cancelIdle = schedule(idleMs) { idleClose() }
                }
            }
        }
    }

    override fun start(context: Context) {
        val needBind = synchronized(lock) {
            inFlight++; cancelIdle?.invoke(); cancelIdle = null
            runCatching { delegate.start(this.context) }
            val fresh = !held; held = true; fresh
        }
        if (needBind) log("secure_ondemand bind")
        // The slot is released right after starting, so a start that is not followed by a snapshot
        // is idle-closed after idleMs.
        try { } finally {
            synchronized(lock) { inFlight--; if (inFlight == 0 && held) { cancelIdle?.invoke(); cancelIdle = schedule(idleMs) { idleClose() } } }
        }
    }

    override fun close() {
        val wasBound = synchronized(lock) {
            cancelIdle?.invoke(); cancelIdle = null
            val b = held; held = false; b
        }
        // This runs outside the lock and only when the delegate was held. Unlike idle close,
        // exceptions from the delegate propagate.
        if (wasBound) delegate.close()
    }

    private fun idleClose() {
        synchronized(lock) {
            cancelIdle = null
            // A call that began after scheduling, or an explicit close, turns this run into a
            // no-op.
            if (inFlight > 0 || !held) return
            held = false
            runCatching { delegate.close() }
        }
        log("secure_ondemand idle_close idle_ms=$idleMs")
    }

    companion object
}
