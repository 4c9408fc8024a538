/*
 * Collects foreground and background changes on scope and stamps the time when the app goes to the
 * background. When it returns to the foreground after more than thresholdMs, it awaits
 * forceReBootstrapDeduped. The collector coroutine runs until it or scope is cancelled.
 */
package com.yy.myuko.api.secure.lifecycle

import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 监听 [LifecycleOwner] 生命周期，记录进入后台时间；回到前台且后台停留时长超过
 * [thresholdMs] 时触发 [BootstrapManager.forceReBootstrapDeduped]。
 *
 * 行为契约：
 *  - 初次 start 时没有后台记录，不会因为冷启动立即触发 reBootstrap；
 *  - 回到前台且 elapsed <= [thresholdMs] 时跳过；> 阈值时等待 reBootstrap 完成，失败只记录日志；
 *  - 每次回到前台后清除后台记录。
 */
class BootstrapBackgroundRefresher(
    private val lifecycleOwner: LifecycleOwner,
    private val bootstrapManager: BootstrapManager,
    private val thresholdMs: Long,
    /** 返回当前时间的毫秒数。 */
    private val clock: () -> Long,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {

    private val log = logger("BootstrapBackgroundRefresher")

    private var collectJob: Job? = null

    fun start() {
        // A second call keeps the existing collector rather than starting a second one.
        if (collectJob != null) return
        collectJob = scope.launch {
            // Lives only in the collector coroutine. 0 means no background has been seen since the
            // last foreground.
            var lastBgTs = 0L
            // distinctUntilChanged drops repeated states, for example true sent for both ON_START
            // and ON_RESUME.
            lifecycleOwner.foregroundFlow(mainDispatcher).distinctUntilChanged().collect { isForeground ->
                if (!isForeground) {
                    lastBgTs = clock()
                    log.d { "进入后台 ts=$lastBgTs" }
                } else {
                    // On a cold start the first value is true with no background stamp, so nothing
                    // is triggered.
                    if (lastBgTs <= 0) return@collect
                    val elapsed = clock() - lastBgTs
                    // With thresholdMs 30000, going to background at 1000 and returning at 31000
                    // gives elapsed 30000, which is skipped. Returning at 31001 triggers.
                    if (elapsed <= thresholdMs) {
                        log.d { "后台 ${elapsed}ms 未超阈值 ${thresholdMs}ms，跳过" }
                    } else {
                        log.d { "后台 ${elapsed}ms 超过阈值 ${thresholdMs}ms，触发 reBootstrap" }
                        // The collector suspends until this finishes, so later lifecycle values
                        // wait in the flow's buffer.
                        try {
                            bootstrapManager.forceReBootstrapDeduped()
                        } catch (e: CancellationException) {
                            // Rethrowing keeps coroutine cancellation working; any other failure
                            // is only logged.
                            throw e
                        } catch (e: Throwable) {
                            log.w(e) { "回前台预 reBootstrap 失败" }
                        }
                    }
                    // Cleared whether the call was skipped or made, so the next check needs a new
                    // background stamp.
                    lastBgTs = 0
                }
            }
        }
    }
}
