/*
 * Starts task reward video ad preloading on a startup IO scope when the Koin lifecycle reaches
 * running, and cancels it on stopping. doRunning launches one coroutine that hands the boot
 * context, this extender and the scope to preloadTaskRewardAds. Any throwable other than
 * cancellation from that call is logged as a warning rather than propagated.
 */
package com.yy.myuko.application.advertising

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

/**
 * 任务激励视频广告预热的 [KoinLifecycleExtender]。
 *
 * 本类只持 scope：[doRunning] 自建 `SupervisorJob() + StartupDispatchers.IO` 并起协程执行预热；
 * [doStopping] cancel。失败经 [logFailure] 以 `Severity.Warn` 记录。
 */
class TaskRewardAdPreloadExtender : KoinLifecycleExtender {

    /**
     * Holds the scope between doRunning and doStopping so cancellation can reach it.
     */
    private var scope: CoroutineScope? = null

    private fun logFailure(e: Throwable) {
        // Same mapping as the advertising init extender: DI errors get a fixed text, and otherwise
        // the message, class name or "unknown" is used.
        val msg = if (e is NoDefinitionFoundException || e is InstanceCreationException) "DI 依赖未就绪" else (e.message ?: e::class.simpleName ?: "unknown")
        log.w(e) { "TaskRewardAdPreload failed: $msg" }
    }

    override fun doRunning(context: KoinBootContext) {
        // SupervisorJob keeps a failing child from cancelling the scope itself.
        val initScope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = initScope
        initScope.launch {
            try {
                preloadTaskRewardAds(context, this@TaskRewardAdPreloadExtender, initScope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // CancellationException is rethrown above, so a stop during preloading is not
                // logged here as a warning.
                logFailure(e)
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the job stops the preload coroutine and its children.
        scope?.coroutineContext?.get(Job)?.cancel()
        // Set to null so a second doStopping does nothing.
        scope = null
    }

    private companion object {
        private val log = logger("TaskRewardAdPreload")
    }
}

/**
 * 启动 idle 之后让任务激励广告的 runner 在 [scope] 上开始预热（它的重试与退避也挂在这个 scope 上，
 * [TaskRewardAdPreloadExtender.doStopping] 取消即停）。
 */
internal suspend fun preloadTaskRewardAds(
    context: KoinBootContext,
    extender: TaskRewardAdPreloadExtender,
    scope: CoroutineScope,
) {
    awaitStartupIdle(extender::class.simpleName ?: "TaskRewardAdPreload", context.koin)
    context.koin.get<AdTaskRewardRunner>().preload(scope)
}
