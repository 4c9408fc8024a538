package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * EpisodeViewModel 构造入口的 warmup。
 *
 * - [ensureStarted] 在协程作用域里后台运行 warmup。
 * - [runNow] 在当前线程同步运行 warmup。
 *
 * 单跑原则：两者都用 CAS 保证全进程只跑一次，后续调用 no-op。
 *
 * 观测：`event=vm_ctor_warmup`（warmup 结果）/ `event=vm_ctor_class_preload`（类加载统计）。
 */
object EpisodeVmCtorWarmup {

    // 0 = none，1 = running，2 = done
    private val state = atomic(0)

    // 默认协程作用域：IO + SupervisorJob。
    private val defaultScope: CoroutineScope by lazy {
        // The SupervisorJob keeps one failing warmup from cancelling the shared scope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * 在 [scope] 中启动一次 warmup。全进程只跑一次（CAS）。
     *
     * @return true = 本次真正启动了 warmup；false = 已跑过 / 正在跑，或启动协程失败。
     */
    fun ensureStarted(
        trigger: String,
        scope: CoroutineScope = defaultScope,
        warm: () -> Unit = { warmNow() },
    ): Boolean {
        // Only the first caller moves none to running. Later or concurrent callers return false
        // without waiting.
        if (!state.compareAndSet(0, 1)) return false
        return runCatching { scope.launch { runClaimed(trigger, warm) } }.onFailure { e ->
            state.value = 2
            vmCtorWarmupLog.w { "event=vm_ctor_warmup ok=false trigger=$trigger stage=launch err=${e::class.simpleName}" }
        }.isSuccess
    }

    /**
     * 运行一次 warmup，随后落 done 并打日志。**调用方须已完成 CAS(none→running)**。
     * warm 抛出的异常被吞掉，只体现在日志的 ok 字段里。
     */
    internal fun runClaimed(trigger: String, warm: () -> Unit) {
        val start = TimeSource.Monotonic.markNow()
        val ok = runCatching { warm() }.isSuccess
        // The state is set to done even when warm threw, so a failed warmup is not retried either.
        state.value = 2
        vmCtorWarmupLog.i {
            "event=vm_ctor_warmup ok=$ok trigger=$trigger costMs=${start.elapsedNow().inWholeMilliseconds}"
        }
    }

    /**
     * 同步运行一次 warmup：CAS 抢占成功则当场跑完；已跑过 / 正在跑则直接返回 false。
     */
    fun runNow(
        trigger: String,
        warm: () -> Unit = { warmNow() },
    ): Boolean {
        // This shares the same state as ensureStarted, so a warmup started by either one blocks
        // the other.
        if (!state.compareAndSet(0, 1)) return false
        runClaimed(trigger, warm)
        return true
    }

    /** 当前状态的 label（vm_ctor_seg 行的 warmup 字段）：none / running / done。 */
    fun stateLabel(): String = when (state.value) {
        0 -> "none"
        1 -> "running"
        else -> "done"
    }
}
