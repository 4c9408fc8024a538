/*
 * Races up to two blocking key reads. Attempt 0 starts at once. Attempt 1 starts when attempt 0
 * fails, or when no outcome arrives within min(hedgeAfterMs, totalMs). Worker threads offer
 * Outcome objects to a queue, and the caller polls it with a deadline. The first success ends the
 * race and cancels the other attempt. Failure comes from both attempts failing, from the budget
 * running out, or from an interrupt; in that case Result carries winner -1 and the last error
 * seen.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 密钥拉取的对冲请求（hedged request）决策器。
 *
 * 原请求 [hedgeAfterMs] 内未返回或失败时补发一路影子请求，两路竞速，先拿到字节者胜，其余各路被
 * cancel；两路都失败或超过 [totalMs] 则整体失败。
 *
 * 线程模型：[fetch] 阻塞调用方直到首个成功结果、两路皆败或总超时；每路的读阻塞在各自线程上
 * （读完结果入队）。
 *
 * [startThread] / [nowMs] 可注入以便 JVM 单测确定性驱动；默认起守护线程、JVM 单调时钟。
 */
internal class KeyFetchHedge(
    /** 拉密钥总预算（ms）。 */
    private val totalMs: Long,
    /** 原请求多久未回就补发影子请求（ms）。 */
    private val hedgeAfterMs: Long = 2500L,
    /** 线程启动入口（测试可注入同步执行），名字由 [threadName] 生成：`zq-key-hedge-<index>`。 */
    private val startThread: (name: String, body: Runnable) -> Unit = { name, body ->
        Thread(body, name).apply { isDaemon = true }.start()
    },
) {

    /** 一路的结果（均在各自线程产出后入队；[bytes] 非 null 即成功）。 */
    class Outcome(val index: Int, val bytes: ByteArray?, val error: Throwable?)

    /**
     * 一路的读句柄。[read] 在各自线程阻塞读取并返回字节；[cancel] 在其他路胜出或整体结束后尽力终止其
     * in-flight 读取。cancel 对已返回/未启动的一路须为安全空操作。
     */
    class Attempt(val read: () -> ByteArray, val cancel: () -> Unit)

    /** [bytes] 非 null 即成功（[winner] 为胜出的一路）；null 则整体失败（[winner] 为 -1，[error] 为最后的错误）。 */
    class Result(
        val bytes: ByteArray?,
        val winner: Int,
        val hedged: Boolean,
        val elapsedMs: Long,
        val error: Throwable?,
    )

    /**
     * 阻塞竞速拉取。[newAttempt](index) 返回第 index 路的 [Attempt]（0 为原请求，1 为影子请求）。
     */
    fun fetch(
        newAttempt: (Int) -> Attempt,
        nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    ): Result {
        val start = nowMs()
        val results = LinkedBlockingQueue<Outcome>()
        val attempts = arrayOfNulls<Attempt>(2)
        // Counts launched attempts whose outcome has not yet been taken. Only the calling thread
        // touches it.
        var inFlight = 0
        var lastError: Throwable? = null

        fun launch(index: Int) {
            val attempt = newAttempt(index)
            attempts[index] = attempt
            inFlight++
            startThread(threadName(index), Runnable {
                // Throwable is caught, so each launched attempt yields exactly one outcome; the
                // inFlight count depends on this.
                results.offer(
                    try {
                        Outcome(index, attempt.read(), null)
                    } catch (t: Throwable) {
                        Outcome(index, null, t)
                    },
                )
            })
        }

        // With winner -1 this cancels every attempt that was launched.
        fun finish(winner: Int, bytes: ByteArray?, error: Throwable?): Result {
            // 出结果即结案：cancel 其余各路（null 安全），释放其 in-flight 读取。
            attempts.forEachIndexed { i, a -> if (i != winner) runCatching { a?.cancel?.invoke() } }
            return Result(
                bytes = bytes,
                winner = winner,
                hedged = attempts[1] != null,
                elapsedMs = nowMs() - start,
                error = error,
            )
        }

        launch(0)
        while (true) {
            val elapsed = nowMs() - start
            if (elapsed >= totalMs) return finish(winner = -1, bytes = null, error = lastError)
            // For example, with totalMs 8000 and hedgeAfterMs 2500, the first poll waits up to
            // 2500 ms. Once attempt 1 exists, the wait runs to 8000.
            val hedgeDeadline = if (attempts[1] == null) minOf(hedgeAfterMs, totalMs) else totalMs
            val waitMs = hedgeDeadline - elapsed
            val outcome = if (waitMs > 0) {
                try {
                    results.poll(waitMs, TimeUnit.MILLISECONDS)
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // The interrupt flag is restored before returning so the caller still sees it.
                    return finish(winner = -1, bytes = null, error = ie)
                }
            } else {
                // The hedge deadline has already passed while budget remains; this is treated as a
                // timeout so attempt 1 gets launched.
                null
            }
            if (outcome == null) {
                // 等满：第一路超过 hedgeAfterMs 未回 → 补影子。
                if (attempts[1] == null && (nowMs() - start) < totalMs) launch(1)
                // Loops back so the total budget is rechecked before the next wait.
                continue
            }
            inFlight--
            if (outcome.bytes != null) {
                return finish(winner = outcome.index, bytes = outcome.bytes, error = null)
            }
            lastError = outcome.error
            // If attempt 1 fails while attempt 0 is still running, the loop keeps waiting for
            // attempt 0.
            if (attempts[1] == null) {
                launch(1) // 第一路失败 → 立即补影子
            } else if (inFlight == 0) {
                return finish(winner = -1, bytes = null, error = lastError) // 两路皆败
            }
        }
    }

    companion object {
        /**
         * Attempt 0 runs on zq-key-hedge-0 and the hedge attempt on zq-key-hedge-1.
         */
        fun threadName(index: Int): String = "zq-key-hedge-$index"

        /** 影子请求（第 1 路）的线程名。 */
        val HEDGE_THREAD_NAME = threadName(1)
    }
}
