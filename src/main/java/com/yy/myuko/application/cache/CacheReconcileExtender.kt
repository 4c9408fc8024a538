/*
 * Runs cache reconciliation in the background once Running starts. doRunning launches
 * reconcileCache on its own IO scope. That function waits for startup to go idle, removes download
 * records whose files are gone, and then removes files that have no record. Any failure other than
 * cancellation goes to logFailure, and Stopping cancels the scope's Job.
 */
package com.yy.myuko.application.cache

import co.touchlab.kermit.Logger
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.shared.domain.cache.usecase.PruneMissingCachesUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneOrphanFilesUseCase
import kotlinx.coroutines.CancellationException

/**
 * 在 Running 阶段于独立的后台 scope 中执行缓存对账；Stopping 时取消该 scope 的 Job。
 */
class CacheReconcileExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    /**
     * Builds the log text. Koin definition or creation errors get one fixed message. Otherwise the
     * exception message is used, then the class simple name, then "unknown". For example, an
     * IllegalStateException with a null message logs "IllegalStateException".
     */
    internal fun logFailure(e: Throwable) {
        val message = if (e is NoDefinitionFoundException || e is InstanceCreationException) {
            // Koin 定义缺失或实例创建失败时统一记为 DI 依赖未就绪
            "DI 依赖未就绪"
        } else {
            e.message ?: (e::class.simpleName ?: "unknown")
        }
        logger.w(e) { "CacheReconcile failed: $message" }
    }

    override fun doRunning(context: KoinBootContext) {
        val lifecycleScope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = lifecycleScope
        lifecycleScope.launch {
            reconcileCache(context, this@CacheReconcileExtender)
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancels through the Job element of the scope's context.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        private val logger: Logger = logger("VideoCachePlayback")
    }
}

/** 缓存对账：先删掉文件已不在的下载记录，再删掉没有记录的孤儿文件；失败交给 [CacheReconcileExtender.logFailure]。 */
internal suspend fun reconcileCache(context: KoinBootContext, extender: CacheReconcileExtender) {
    try {
        // The use cases are resolved only after the idle wait, so a missing definition shows up
        // here as a caught Koin error.
        awaitStartupIdle("CacheReconcile", context.koin)
        // If this prune throws, the orphan-file prune below is skipped for this run.
        context.koin.get<PruneMissingCachesUseCase>()()
        context.koin.get<PruneOrphanFilesUseCase>()()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        extender.logFailure(e)
    }
}
