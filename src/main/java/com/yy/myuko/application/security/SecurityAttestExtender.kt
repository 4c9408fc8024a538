/*
 * Runs one security self-check report through SecurityAttestCoordinator.runOnce, choosing between
 * two launch paths. When the Koin root scope provides both a LifecycleOwner and the CoroutineScope
 * under anticrackReportScopeQualifier, the report goes through launchReliableOnForeground, with
 * failures routed to logFailure. Otherwise it runs directly on an owned SupervisorJob scope on the
 * startup IO dispatcher. Each doRunning call sets only one of job and ownedScope, and doStopping
 * cancels and clears both.
 */
package com.yy.myuko.application.security

import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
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
import com.yy.myuko.shared.data.security.integrity.SecurityAttestCoordinator
import kotlinx.coroutines.CancellationException

public class SecurityAttestExtender : KoinLifecycleExtender {
    private var job: Job? = null
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val lifecycleOwner = context.koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
        val appScope = context.koin.scopeRegistry.rootScope.getOrNull<CoroutineScope>(qualifier = anticrackReportScopeQualifier)
        // Both dependencies are required; if either is missing, execution falls through to the
        // owned-scope path.
        if (lifecycleOwner != null && appScope != null) {
            job = appScope.launchReliableOnForeground(
                owner = lifecycleOwner,
                onError = { e: Throwable -> logFailure(e) },
            ) { reportOnForeground(context) }
            // Returning here keeps the owned-scope fallback from also running the report.
            return
        }

        // 无前台上报所需依赖时,退回自有 Scope 直接执行。
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        ownedScope = s
        s.launch { runOwnedSecurityAttest(context, this@SecurityAttestExtender) }
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownedScope?.coroutineContext?.get(Job)?.cancel()
        ownedScope = null
    }

    private companion object {
        private val log = logger("SecAttest")
    }

    internal fun logFailure(e: Throwable) {
        val detail = when (e) {
            is NoDefinitionFoundException,
            is InstanceCreationException -> "DI 依赖未就绪"
            else -> e.message ?: e::class.simpleName ?: "unknown"
        }
        log.w(e) { "SecurityAttest 上报失败(fail-open): $detail" }
    }
}

/** 前台时跑一次自检上报（协调器自带进程内一次性门闩）；跑完即算送达，异常交给重试与 onError。 */
internal suspend fun reportOnForeground(context: KoinBootContext): Boolean {
    context.koin.scopeRegistry.rootScope.get<SecurityAttestCoordinator>().runOnce()
    // Only reached when runOnce returns normally; a thrown exception propagates to the caller
    // rather than producing false.
    return true
}

/** 没有前台上报所需依赖时，在自有 scope 里直接跑一次；失败交给 [SecurityAttestExtender.logFailure]。 */
internal suspend fun runOwnedSecurityAttest(context: KoinBootContext, extender: SecurityAttestExtender) {
    try {
        context.koin.scopeRegistry.rootScope.get<SecurityAttestCoordinator>().runOnce()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        extender.logFailure(e)
    }
}
