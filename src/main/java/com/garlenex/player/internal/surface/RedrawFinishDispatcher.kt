/*
 * Hands redraw finish callbacks to a background executor so the caller does not wait, tracking
 * outstanding ones in inFlight. Every dispatch increments the count before submitting, and each
 * completion decrements it, whether it ran on the executor or inline after a rejected execute.
 */
package com.garlenex.player.internal.surface

import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 把 redraw 回调的 finishDrawing 交给独立线程执行，调用线程不同步等它。
 *
 * [dispatch] 在 [executor] 上跑 finishDrawing；[inFlight] 达到 2 时调用 onLeakSuspected 以记录预期外的累积。
 * 默认 executor 无界，空闲线程 10s 回收；execute 被拒时直接在调用线程运行。
 */
class RedrawFinishDispatcher(
    private val executor: Executor = defaultExecutor(),
    private val onLeakSuspected: (inFlight: Int) -> Unit = {},
) {
    private val inFlight = AtomicInteger(0)

    fun dispatch(finishDrawing: Runnable) {
        // getAndIncrement yields the prior count, so with two still pending queued is 2 and
        // onLeakSuspected(2) fires; the first two concurrent calls do not trigger it.
        val queued = inFlight.getAndIncrement()
        if (queued >= 2) runCatching { onLeakSuspected(queued) } // 回调异常不影响 finish
        // execute 被拒则在当前线程直跑，不丢帧
        runCatching {
            executor.execute {
                try {
                    finishDrawing.run()
                } catch (_: Throwable) {
                    // 吞 finishDrawing 的异常
                }
                // Placed after the try so that a throwing finishDrawing still releases its slot.
                inFlight.decrementAndGet()
            }
        }.onFailure {
            try {
                finishDrawing.run()
            } catch (_: Throwable) {}
            inFlight.decrementAndGet()
        }
    }

    /** 把 finishDrawing 包成经本 dispatcher 派发的 Runnable。 */
    fun wrap(finishDrawing: Runnable): Runnable = Runnable { dispatch(finishDrawing) }

    companion object {
        private val threadSeq = AtomicInteger(0)

        /**
         * SynchronousQueue holds no tasks, so each execute goes to an idle thread or starts a new
         * one up to Int.MAX_VALUE.
         */
        private fun defaultExecutor(): Executor =
            ThreadPoolExecutor(
                0, Int.MAX_VALUE, 10_000L, TimeUnit.MILLISECONDS,
                SynchronousQueue(),
                ThreadFactory { r ->
                    Thread(r, "garlenex-redraw-finish-" + threadSeq.incrementAndGet()).apply { isDaemon = true }
                },
            )
    }
}
