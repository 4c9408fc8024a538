/*
 * Runs GL work on one lazily created worker thread, so a caller can either post and not wait or
 * run and wait at most timeoutMs. Both paths share the executor that worker() builds under the
 * instance lock and that shutdown() drops; a later call builds a fresh one. run pairs a latch with
 * a per-call lock so that the caller's timeout decision and the worker's completion agree on
 * whether the block was late. Timeouts are reported once per site, while late completions are
 * logged on every occurrence.
 */
package com.garlenex.player.internal.surface

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * GL 线程阻塞保护：在 worker 线程上执行 block，调用方至多等 [timeoutMs]；超时则 [run] 返回 false，调用方继续。
 *
 * 线程策略：用单线程 [ThreadPoolExecutor] —— 平时不占线程；空闲 [idleExitMs] 自退。
 */
class GlWaitGuard(
    private val timeoutMs: Long = 200L,
    private val onTimeout: (site: String, waitedMs: Long) -> Unit = { _, _ -> },
    private val log: (String) -> Unit = {},
    /** [run] 中在 block 之前于 worker 线程上调用，参数为 site。 */
    private val beforeBlock: (String) -> Unit = {},
    private val threadFactory: (Runnable) -> Thread = { r ->
        Thread(r, "garlenex-gl-guard").apply { isDaemon = true }
    },
    /** worker 空闲多久自退；下一次 guarded GL 操作会按需重建线程。 */
    private val idleExitMs: Long = 2_000L,
) {
    // 惰性建（首次 run/post 时）+ 空闲自回收。
    private var executor: ThreadPoolExecutor? = null
    // Guarded by its own monitor in run; once a site is present, add returns false, so later
    // timeouts there only return false without logging or calling onTimeout.
    private val reported = hashSetOf<String>() // 每个 site 只报一次超时

    // Core size 0, max 1 and an unbounded queue give at most one thread, which exits after
    // idleExitMs idle; tasks are serialized, so a stuck block delays every later post and run.
    private fun worker(): ThreadPoolExecutor =
        synchronized(this) {
            executor ?: ThreadPoolExecutor(
                0,
                1,
                idleExitMs,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { threadFactory(it) },
            ).also { executor = it }
        }

    /** 同配置的新实例：独立的 worker 与独立的超时上报记录。 */
    fun fork(): GlWaitGuard = GlWaitGuard(timeoutMs, onTimeout, log, beforeBlock, threadFactory, idleExitMs)

    /**
     * 在 worker 线程执行 [block]；不让调用方等待。异常只记日志。
     */
    fun post(site: String, block: () -> Unit) {
        worker().execute {
            try {
                block()
            } catch (t: Throwable) {
                log("GLWAIT $site threw ${t.javaClass.simpleName}: ${t.message}") // 吞异常保 GL 线程
            }
        }
    }

    /**
     * 在 worker 线程上运行 [block]，调用方至多等 [timeoutMs]。返回是否在时限内完成；超时则记日志（每个 site 一次）并回调
     * [onTimeout]，调用方继续；若 block 之后才完成，则调用 [onLate]。
     *
     * 超时判定与完成时的 late 检查共用同一把锁 → `onLate()` 只在确定超时之后才跑。
     */
    fun run(site: String, block: () -> Unit, onLate: (() -> Unit)?): Boolean {
        // A fresh lock per call keeps one call's late flag from interfering with another's.
        val lock = Any()
        val done = CountDownLatch(1)
        var late = false // 锁守护：超时且 block 尚在跑时，完成后才触发 onLate
        val startNs = System.nanoTime()
        worker().execute {
            try {
                beforeBlock(site)
                block()
            } catch (t: Throwable) {
                log("GLWAIT $site threw ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                val isLate =
                    synchronized(lock) {
                        // Counting down and reading late in one critical section means either the
                        // caller has already marked the call late, so onLate runs here, or the
                        // caller will see count 0 and report success, never both.
                        done.countDown()
                        late
                    }
                if (isLate) {
                    log("GLWAIT LATE $site done after ${(System.nanoTime() - startNs) / 1_000_000}ms")
                    try {
                        onLate?.invoke()
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        // Fast path: a 50 ms block with the default 200 ms timeout returns true here.
        if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) return true
        val timedOut =
            synchronized(lock) {
                // The block may finish between await expiring and taking the lock; count 0 means
                // it did, so the call counts as on time and onLate never fires.
                if (done.count == 0L) {
                    false
                } else {
                    late = true
                    true
                }
            }
        if (!timedOut) return true // 恰好完成
        if (synchronized(reported) { reported.add(site) }) {
            log("GLWAIT TIMEOUT $site waited=${timeoutMs}ms（主线程不再等，GL 线程还卡着）")
            try {
                onTimeout(site, timeoutMs)
            } catch (_: Throwable) {
            }
        }
        // The worker is still running the block; it calls onLate itself when the block ends.
        return false
    }

    /** 释放 worker。 */
    fun shutdown() =
        synchronized(this) {
            executor?.shutdown()
            executor = null
        }

    companion object
}
