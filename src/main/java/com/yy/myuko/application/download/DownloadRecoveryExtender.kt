/*
 * Runs download recovery on cold start, in the background once startup has gone idle. doRunning
 * creates a supervised IO scope and launches a coroutine that resolves the coordinator from the
 * root scope and runs three recovery steps, only logging their failures. doStopping cancels that
 * scope.
 */
package com.yy.myuko.application.download

import arrow.core.nonFatalOrThrow
import co.touchlab.kermit.Logger
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 下载冷启动恢复。
 *
 * ## 触发链
 *
 * `KoinLifecycleExtender` RUNNING 阶段 → `startupIdle` 之后 → `rootScope.get<BatchDownloadCoordinator>()`
 * 强制实例化 coordinator → [runDownloadColdRecovery] 执行 3 步。
 */
public class DownloadRecoveryExtender : KoinLifecycleExtender {

    /**
     * Set by doRunning so doStopping can cancel it; null before running and after stopping.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val recoveryScope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = recoveryScope
        recoveryScope.launch {
            // Suspends until startup is idle, so recovery does not compete with launch work.
            awaitStartupIdle("DownloadRecoveryExtender", context.koin)
            try {
                val coordinator = context.koin.scopeRegistry.rootScope.get<BatchDownloadCoordinator>()
                // Step failures go to onStepFailed, which only logs them; the tmp-file sweep
                // passes an empty set, so no paths are protected.
                runDownloadColdRecovery(
                    backfillMissingTotalBytes = coordinator::backfillMissingTotalBytes,
                    discardOrphanDownloadingTmpFiles = {
                        val manager = context.koin.get<VideoDownloadManager>()
                        manager.sweepStaleDownloadingTmpFiles(protectedPaths = emptySet())
                    },
                    recoverInterruptedBatches = coordinator::recoverInterruptedBatches,
                    onStepFailed = { step, e ->
                        Logger.w(e) { "下载冷启动恢复 step=$step 失败，继续后续步骤" }
                    },
                )
            } catch (e: Throwable) {
                // nonFatalOrThrow rethrows fatal throwables, including cancellation from
                // doStopping, so only ordinary errors are logged here.
                Logger.w(e.nonFatalOrThrow()) { "下载冷启动恢复失败，将在后续用户操作时继续恢复" }
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the supervisor job stops any pending recovery; before doRunning this does
        // nothing.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    public companion object {
        public val Logger: Logger = logger("DownloadRecovery")
    }
}

/**
 * 冷启动恢复的 3 步，按序执行：补齐缺失的总字节数 → 清掉残留的下载中临时文件 → 恢复被打断的批量下载。
 * 某一步失败只交给 [onStepFailed]，后续步骤照常执行；取消照常向上抛。
 */
internal suspend fun runDownloadColdRecovery(
    backfillMissingTotalBytes: suspend () -> Unit,
    discardOrphanDownloadingTmpFiles: suspend () -> Unit,
    recoverInterruptedBatches: suspend () -> Unit,
    onStepFailed: (String, Throwable) -> Unit,
) {
    val steps = listOf(
        "backfillMissingTotalBytes" to backfillMissingTotalBytes,
        "discardOrphanDownloadingTmpFiles" to discardOrphanDownloadingTmpFiles,
        "recoverInterruptedBatches" to recoverInterruptedBatches,
    )
    for ((name, step) in steps) {
        try {
            step()
        } catch (e: Throwable) {
            onStepFailed(name, e.nonFatalOrThrow())
        }
    }
}
