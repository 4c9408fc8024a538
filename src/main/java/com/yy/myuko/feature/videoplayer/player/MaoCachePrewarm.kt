package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.core.platform.logger
import com.garlenex.player.engine.mao.MaoEngine
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 把 MAO 缓存库的"装配（configure）+ LRU 修剪（trimCache）"放到一条专用后台线程上，每进程只跑一次。
 *
 * 语义契约：
 *  - 每进程第一次 [runOnce] 真跑 configure + trimCache，并返回装配结果；之后的调用直接返回 false；
 *  - [startAsync] 幂等：已经开始过就直接返回；否则在后台线程上调 [runOnce]，不阻塞调用方；
 *  - [done] 在首次 [runOnce] 结束后以装配结果 complete，供 [awaitReady] 等待；
 *  - native 失败被 [runCatching] 吞下，只记 Warn 日志。
 *
 * native 调用抽象成 [Kernel] 接口，默认用 [RealKernel]（委托 [MaoEngine.Companion]）。
 */
object MaoCachePrewarm {
    private val log = logger("MaoCachePrewarm")

    /**
     * native 缓存调用的最小接口：[RealKernel] 接到 [MaoEngine.Companion.configureCache] /
     * [MaoEngine.Companion.trimCache]。
     */
    interface Kernel {
        fun configure(dir: String, limitBytes: Long, reserveBytes: Long): Boolean
    }

    object RealKernel : Kernel {
        override fun configure(dir: String, limitBytes: Long, reserveBytes: Long): Boolean {
            // 顺序：configure 决定路径/容量；configure 一旦成功就紧接着 trimCache 回收超配额的文件。
            val configured = MaoEngine.configureCache(dir, limitBytes, reserveBytes)
            if (configured) {
                MaoEngine.trimCache()
            }
            return configured
        }
    }

    @Volatile
    private var started = AtomicBoolean(false)

    /**
     * 首次 [runOnce] 完成后被 complete(ok)；供需要"确保缓存容量已配好/已修剪"的路径 await。
     */
    @Volatile
    internal var done = CompletableDeferred<Boolean>()


    /**
     * 等待首次 [runOnce] 完成。若 [done] 已完成直接返回 true；否则先 kick [startAsync]，
     * 在 [timeoutMillis] 内等到 [done] 完成返回 true，超时返回 false。
     */
    suspend fun awaitReady(cacheDir: File, timeoutMillis: Long = 15_000, kernel: Kernel = RealKernel): Boolean {
        // 短路：已经 ready 就不需要再启动 prewarm。
        if (done.isCompleted) return true
        startAsync(cacheDir, kernel)
        val startedAtNs = System.nanoTime()
        // 只看是否在超时前完成，不看装配结果本身。
        val finished = withTimeoutOrNull(timeoutMillis) { done.await() } != null
        // Nanoseconds to milliseconds, truncated; for example, 2_500_000 ns logs as 2.
        val durationMs = (System.nanoTime() - startedAtNs) / 1_000_000
        log.i { "event=mao_cache_prewarm_wait done=$finished ms=$durationMs" }
        return finished
    }

    /**
     * 首次调用时真跑 configure + trimCache，之后直接返回 false。
     *
     * @param cacheDir MAO 缓存根目录，实际缓存放在其下的 `mao-media`。
     * @param kernel   native 调用抽象，默认 [RealKernel]。
     * @return 首次调用返回装配是否成功；之后的调用返回 false。
     */
    fun runOnce(cacheDir: File, kernel: Kernel = RealKernel): Boolean {
        // Only the first caller to flip started runs native code and completes done; every later
        // or losing caller returns false right away.
        if (!started.compareAndSet(false, true)) return false
        // Native code gets the absolute child directory; for example, /data/cache becomes
        // /data/cache/mao-media.
        val cacheDirPath = File(cacheDir, "mao-media").absolutePath
        val startedAtNs = System.nanoTime()
        // native 调用放进 runCatching：异常吞下后 done 仍会 complete，不让等待方卡住。
        val configured = runCatching { kernel.configure(dir = cacheDirPath, limitBytes = 192L * 1024 * 1024, reserveBytes = 0L) }
            .onFailure { e ->
                log.w { "mao_cache_prewarm failed: ${e::class.simpleName}" }
            }
            .getOrDefault(false)
        val durationMs = (System.nanoTime() - startedAtNs) / 1_000_000
        log.i { "event=mao_cache_prewarm ok=$configured ms=$durationMs thread=${Thread.currentThread().name}" }
        // This is reached on the exception path too, because getOrDefault turns a throw into
        // false, so waiters are always released once runOnce wins.
        done.complete(configured)
        return configured
    }

    /**
     * 幂等地触发一次 runOnce；实际 native 装配在一条后台线程上异步完成，不阻塞调用方。
     * 线程启动失败被吞下，只记 Warn 日志。
     *
     * @param cacheDir MAO 缓存根目录。
     * @param kernel   native 调用抽象。
     */
    fun startAsync(cacheDir: File, kernel: Kernel = RealKernel) {
        // This early exit is only a shortcut. Two racing callers may each start a thread, but the
        // compareAndSet in runOnce lets just one of them configure.
        if (started.get()) return
        // started is only set inside runOnce. If the thread fails to start, a later call can
        // retry, and until then awaitReady waits out its timeout.
        runCatching {
            // 专用 daemon 线程：进程退出时不会因为装配还没跑完而被挂住。
            Thread({ runOnce(cacheDir, kernel) }, "mao-cache-prewarm").apply { isDaemon = true }.start()
        }.onFailure { e ->
            log.w { "mao_cache_prewarm start failed: ${e::class.simpleName}" }
        }
    }
}
