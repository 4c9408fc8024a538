/*
 * Wires OnDemandSecure to Android for production. Scheduling uses the main looper, with
 * removeCallbacks as the cancel action. The main thread is detected by comparing loopers.
 * Readiness is awaited by blocking on a latch until SecureImp reports.
 */
package com.yy.myuko.feature.secure

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// 阻塞等待 imp 的 ready 回调，最多 timeoutMs；超时或被中断时返回最近记录的结果（缺省 false）。
private fun awaitReadyBlocking(imp: SecureImp, timeoutMs: Long): Boolean {
    val latch = CountDownLatch(1)
    val ok = AtomicBoolean(false)
    // The listener stores the latest success flag and releases the latch; the returned function
    // detaches it.
    val remove = imp.addReadyListener { succ -> ok.set(succ); latch.countDown() }
    try {
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
        // Restores the interrupt flag for the caller; `ok` still holds any result that arrived
        // before the interrupt.
        Thread.currentThread().interrupt()
    } finally {
        // 无论结果如何都摘除 listener。
        remove()
    }
    return ok.get()
}

/** 生产装配：以 [SecureImp] 为 delegate，空闲关闭经主线程 [Handler] 调度，日志写入 logcat。 */
internal fun onDemandSecure(context: Context): Secure {
    // Idle closes therefore run on the main thread.
    val handler = Handler(Looper.getMainLooper())
    val imp = SecureImp()
    return OnDemandSecure(
        context = context.applicationContext,
        delegate = imp,
        schedule = { delayMs, action ->
            val runnable = Runnable { action() }
            handler.postDelayed(runnable, delayMs)
            val cancel: () -> Unit = { handler.removeCallbacks(runnable) }
            cancel
        },
        isMainThread = { Looper.myLooper() == Looper.getMainLooper() },
        awaitReady = { timeoutMs -> awaitReadyBlocking(imp, timeoutMs) },
        log = { line -> runCatching { Log.i("SecureRemote", line) } },
    )
}
