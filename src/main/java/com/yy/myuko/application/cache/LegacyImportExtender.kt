/*
 * Imports legacy downloads into the unified layout in the background once Running starts.
 * doRunning launches importLegacy on its own IO scope. That function waits for startup to go idle,
 * then resolves and invokes LegacyImportUseCase. Any failure other than cancellation goes to
 * logFailure, and Stopping cancels the scope's Job.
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
import com.yy.myuko.shared.domain.download.usecase.LegacyImportUseCase
import kotlinx.coroutines.CancellationException

/**
 * Imports legacy cache slices into the unified layout. Runs on a dedicated background scope
 * started at the Running phase; the scope's job is cancelled on Stopping.
 */
class LegacyImportExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    /**
     * Koin definition or creation errors log a fixed message. Otherwise the exception message is
     * used, then the class simple name, then "unknown".
     */
    internal fun logFailure(e: Throwable) {
        val message = if (e is NoDefinitionFoundException || e is InstanceCreationException) {
            // Koin 定义缺失或实例创建失败时统一记为 DI 依赖未就绪
            "DI 依赖未就绪"
        } else {
            e.message ?: (e::class.simpleName ?: "unknown")
        }
        logger.w(e) { "LegacyImport failed: $message" }
    }

    override fun doRunning(context: KoinBootContext) {
        val lifecycleScope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = lifecycleScope
        lifecycleScope.launch {
            importLegacy(context, this@LegacyImportExtender)
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancels through the Job element of the scope's context.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        private val logger: Logger = logger("LegacyImport")
    }
}

/** 把旧版下载导入新布局（一次性，导入完成由用例自己记下）；失败交给 [LegacyImportExtender.logFailure]。 */
internal suspend fun importLegacy(context: KoinBootContext, extender: LegacyImportExtender) {
    try {
        // Waits for startup to go idle before resolving the use case, so import work never
        // competes with startup.
        awaitStartupIdle("LegacyImport", context.koin)
        // Resolution and invocation share one try block. A missing definition is therefore logged
        // as DI not ready.
        context.koin.get<LegacyImportUseCase>()()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that Stopping ends the coroutine rather than being logged.
        throw e
    } catch (e: Throwable) {
        extender.logFailure(e)
    }
}
