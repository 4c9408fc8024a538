/*
 * Tracks a one-shot "home screen settled" flag. start() launches a coroutine on the given scope
 * that waits for the first screen and then delays settleMs. Its finally block sets the flag after
 * success, a caught failure or cancellation. Callers poll isStable(), and the process instance
 * caps the first-screen wait at 6000 ms.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

private val coldStartLog = logger("AdColdStart")

/**
 * 冷启动"首页已稳定"信号。
 *
 * 设计：
 *   - 全局单例；start() 只生效一次，重复调用忽略。
 *   - 启动后在独立协程里等首屏就绪，再 delay 稳定窗口，把 isStable 置 true。
 *   - 首屏等待异常时记录告警并当作稳定；无论成功、失败还是取消，最终都会把稳定标志设为 true。
 */
class AdColdStartSignal(
    private val scope: CoroutineScope,
    private val awaitFirstScreen: suspend () -> Unit,
    private val settleMs: Long = 1000L,
) {
    // Volatile, so the value written by the launched coroutine is seen by isStable() callers on
    // other threads.
    @Volatile
    private var stableFlag: Boolean = false

    @Volatile
    private var started: Boolean = false

    fun isStable(): Boolean = stableFlag

    /** 冷启动只触发一次；重复调用忽略。 */
    fun start() {
        if (started) return
        // The flag is set before the launch, so a later call returns early.
        started = true
        scope.launch {
            try {
                awaitFirstScreen()
                delay(settleMs)
            } catch (e: CancellationException) {
                // 取消时照常向上抛出，稳定标志仍由 finally 置为 true。
                throw e
            } catch (e: Throwable) {
                // 首屏等待异常 → 当作稳定，避免 boot 永远不解锁。
                coldStartLog.w { "cold start first-screen wait failed, treat as stable: ${e::class.simpleName}" }
            } finally {
                stableFlag = true
            }
        }
    }

    companion object {
        /**
         * 进程级单例。首屏就绪等待最多 6s 作为"永不卡死"兜底，之后再走默认稳定窗口。
         */
        val process: AdColdStartSignal by lazy {
            AdColdStartSignal(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                awaitFirstScreen = {
                    withTimeoutOrNull(6000L) {
                        // A timeout yields null, which is dropped, so the wait ends within 6000 ms
                        // and the default 1000 ms settle delay follows.
                        waitForFirstScreenReady()
                    }
                    Unit
                },
            )
        }
    }
}
