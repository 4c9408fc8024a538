package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.garlenex.player.engine.mao.MaoEngine
import com.garlenex.player.engine.mao.MaoPlayerNative
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Caps the MAO engine's cache at [CAP_MB] MiB and trims it right away.
 */
object MaoCacheCap {

    private val log: Logger = logger("MaoCacheCap")

    /** Cache cap in MiB passed to the native limits call. */
    private const val CAP_MB = 192L

    /** The native entry points the cap needs, factored out so [enforce] can take another kernel. */
    internal interface Kernel {
        /** rc from the native call (0 = applied); null when the native library is unavailable. */
        fun setLimits(limit: Long, floor: Long): Int?

        fun trim(): Boolean
    }

    internal object RealKernel : Kernel {
        override fun setLimits(limit: Long, floor: Long): Int? =
            if (MaoPlayerNative.isNativeAvailable()) {
                MaoPlayerNative.nativeSetCacheLimits(limit, floor)
            } else {
                null
            }

        override fun trim(): Boolean = MaoEngine.trimCache()
    }

    /** Set the cap on the MAO engine, then trim the cache immediately.
     *
     *  @return true only when the limits call returned 0 and the trim reported success. */
    internal fun enforce(kernel: Kernel): Boolean {
        // The return inside onFailure leaves enforce itself, so a throwing limits call skips the
        // trim.
        val cache = runCatching { kernel.setLimits(CAP_MB, 0L) }
            .onFailure {
                log.w { "mao_cache_cap set failed: ${it::class.simpleName}" }
                return false
            }
            .getOrNull()
        // A null result (no native library) also fails here and is logged as no_native.
        if (cache != 0) {
            log.i { "event=mao_cache_cap cap_mb=$CAP_MB rc=${cache ?: "no_native"} trimmed=false" }
            return false
        }
        // A throwing trim is logged and counted as not trimmed.
        val trim = runCatching { kernel.trim() }
            .onFailure {
                log.w { "mao_cache_cap trim failed: ${it::class.simpleName}" }
            }
            .getOrDefault(false)
        log.i { "event=mao_cache_cap cap_mb=$CAP_MB rc=0 trimmed=$trim" }
        return trim
    }

    private val pending = AtomicBoolean(false)

    /**
     * The daemon thread is created only on the first enforceAsync call.
     */
    private val executor: Executor by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "mao-cache-cap").apply { isDaemon = true }
        }
    }

    /** Schedule [enforce] on a single background daemon thread. */
    fun enforceAsync() = enforceAsync(executor, RealKernel)

    /** Schedules [enforce] on [executor] unless a run is already pending. */
    internal fun enforceAsync(executor: Executor, kernel: Kernel) {
        // At most one run is queued at a time; calls made while one is pending are dropped.
        if (!pending.compareAndSet(false, true)) return
        runCatching {
            // execute can throw, for example when the executor rejects the task.
            executor.execute {
                // The flag is cleared before enforce runs, so a call made during a run queues one
                // more run after it.
                pending.set(false)
                enforce(kernel)
            }
        }.onFailure {
            // Scheduling failed: clear the pending flag so a later call can retry.
            pending.set(false)
            log.w { "mao_cache_cap schedule failed: ${it::class.simpleName}" }
        }
    }
}
