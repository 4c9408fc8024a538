package com.yy.myuko.feature.videoplayer.ui

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs a blocking GL-touching call ([action]) on a single daemon worker thread ("gl-pause")
 * and blocks the caller for at most [timeoutMs] waiting for it.
 *
 * A call that does not finish within [timeoutMs] is remembered as stuck. While it is still
 * running, [call] still queues the new action on the worker but returns `false` immediately
 * instead of waiting for it.
 */
class BoundedGlCall(private val timeoutMs: Long = 200L) {

    /** Latches a call that did NOT complete within [timeoutMs]; cleared once a later call completes in time. */
    @Volatile
    private var stuck: Future<*>? = null

    /**
     * With core size 0 and an unbounded queue, the pool runs at most one thread, so actions run
     * one at a time in submission order. An idle thread exits after 5 seconds.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        /* corePool = */ 0,
        /* maximumPool = */ 1,
        /* keepAliveTime = */ 5L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
    ) { runnable ->
        Thread(runnable, "gl-pause").apply { isDaemon = true }
    }

    /**
     * Queues [action] on the worker and waits at most [timeoutMs] for it to finish.
     * Returns `true` if it completed within the bound, `false` otherwise (timeout, or a
     * previous timed-out call is still running — then [action] stays queued but is not
     * waited for). If [action] fails, its cause is rethrown to the caller.
     */
    fun call(action: () -> Unit): Boolean {
        // The action is queued before the stuck check, so it always runs eventually, after the
        // stuck call finishes, even when this returns false.
        val future: Future<*> = executor.submit(Runnable { action() })

        // A prior call is still running/stuck — don't wait for this one.
        if (stuck?.isDone == false) return false

        return try {
            // A timeout does not cancel the action; it keeps running on the worker.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
            stuck = null
            true
        } catch (_: TimeoutException) {
            stuck = future // remember the in-flight call so later calls don't wait behind it
            false
        } catch (e: ExecutionException) {
            // Propagate the action's own failure to the caller.
            throw e.cause ?: e
        }
    }

    companion object
}
