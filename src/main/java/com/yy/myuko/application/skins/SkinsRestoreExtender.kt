/*
 * Restores and refreshes skins once the Koin boot reaches its running phase, and cancels that work
 * when it stops. doRunning prefers launching on a shared report scope, gated to the foreground by
 * the root scope's LifecycleOwner. If either is missing, it falls back to a private IO scope with
 * a SupervisorJob. Both paths log business failures from restoreAndRefresh and pass thrown errors
 * to logFailure, and doStopping cancels whichever of job or ownedScope was set.
 */
package com.yy.myuko.application.skins

import androidx.lifecycle.LifecycleOwner
import arrow.core.Either
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

internal class SkinsRestoreExtender : KoinLifecycleExtender {

    private var job: Job? = null

    /** 兜底 scope（仅在找不到 LifecycleOwner / 反爬上报 scope 时使用）。 */
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val lifecycleOwner = context.koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
        // 复用反爬上报 scope
        val reportScope = context.koin.scopeRegistry.rootScope
            .getOrNull<CoroutineScope>(anticrackReportScopeQualifier)

        // 在前台时执行恢复，失败交给 logFailure
        if (lifecycleOwner != null && reportScope != null) {
            job = reportScope.launchReliableOnForeground(
                owner = lifecycleOwner,
                onError = ::logFailure,
            ) {
                // SkinsManager is resolved inside the block rather than up front, so a missing
                // definition throws when the block runs instead of in doRunning.
                context.koin.scopeRegistry.rootScope.get<SkinsManager>().restoreAndRefresh()
                    .onFailure { error -> log.w(error) { "SkinsRestore business error: ${error.message}" } }
                true
            }
            // Returning here keeps the fallback scope from launching a second restore.
            return
        }

        // 兜底：拿不到 lifecycleOwner/反爬scope 时退化到独立 IO scope
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { ownedScope = it }
        scope.launch {
            // Thrown errors, such as NoDefinitionFoundException from get, become Left and go to
            // logFailure, while business failures are logged by onFailure.
            Either.catch {
                context.koin.scopeRegistry.rootScope.get<SkinsManager>()
                    .restoreAndRefresh()
                    .onFailure { error -> log.w(error) { "SkinsRestore business error: ${error.message}" } }
            }.onLeft { throwable -> logFailure(throwable) }
        }
    }

    private fun logFailure(throwable: Throwable) {
        // For example, an IllegalStateException with a null message yields the reason
        // "IllegalStateException".
        val reason = when (throwable) {
            is NoDefinitionFoundException,
            is InstanceCreationException,
            -> "DI 依赖未就绪"

            else -> throwable.message ?: throwable::class.simpleName ?: "unknown"
        }
        log.w(throwable) { "SkinsRestore failed: $reason" }
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        // Cancelling the scope's SupervisorJob stops the fallback launch.
        ownedScope?.coroutineContext?.get(Job)?.cancel()
        ownedScope = null
    }

    private companion object {
        private val log = logger("SkinsRestore")
    }
}
