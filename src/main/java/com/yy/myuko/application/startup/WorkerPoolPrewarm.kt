/*
 * Warms Dispatchers.IO once at startup: start hands fill to the pool, and fill dispatches tasks
 * that block on a shared latch, so the pool must create threads for them.
 */
package com.yy.myuko.application.startup

import android.os.Trace
import com.yy.myuko.shared.data.perf.PerfDebug
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 冷启早期把 [Dispatchers.IO] 预热成线程池热:同时派发一小批互相等待的空任务,迫使底层工作线程被真正创建出来,
 * 让后续的 IO 工作借用现成线程。每处等待最多 300ms;冷启动关闭开关打开时不做预热。只执行一次。
 */
internal object WorkerPoolPrewarm {

    @Volatile private var started = false

    /**
     * Example: 2 cores gives 4 workers, and 16 cores gives 8.
     */
    private fun defaultWorkers(): Int = Runtime.getRuntime().availableProcessors().coerceIn(4, 8)

    fun start(workers: Int = defaultWorkers()) {
        if (started) return
        started = true
        // If the switch check throws, the result defaults to false and prewarming still runs.
        if (runCatching { PerfDebug.coldStartOff() }.getOrDefault(false)) return
        runCatching {
            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable { fill(workers) })
        }
    }

    private fun fill(workers: Int) {
        Trace.beginSection("pool.prewarm")
        try {
            val latch = CountDownLatch(workers)
            repeat(workers) {
                Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                    // 先计数再等其余任务,让各任务同时占住各自的线程
                    latch.countDown()
                    latch.await(300L, TimeUnit.MILLISECONDS)
                })
            }
            // fill itself runs on an IO thread and waits too, so up to workers + 1 threads are
            // held at once; a timeout just ends the wait.
            latch.await(300L, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
        } finally {
            Trace.endSection()
        }
    }
}
