/*
 * Runs one hardware attestation report in the background. doRunning creates a SupervisorJob scope
 * on the startup IO dispatcher and launches runHwAttestation, which resolves
 * HwAttestationCoordinator from the Koin root scope and calls runOnce. Any failure other than
 * cancellation goes to logFailure as a warning and is swallowed, so a failed report does not stop
 * startup. doStopping cancels the scope's job and clears the field.
 */
package com.yy.myuko.application.security

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.security.attestation.HwAttestationCoordinator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

public class HwAttestationExtender : KoinLifecycleExtender {
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = s
        s.launch { runHwAttestation(context, this@HwAttestationExtender) }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the SupervisorJob also cancels the launched report, and the null checks make
        // a stop before any run a no-op.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        private val log = logger("HwAttest")
    }

    internal fun logFailure(e: Throwable) {
        val detail = when (e) {
            is NoDefinitionFoundException,
            is InstanceCreationException -> "DI 依赖未就绪"
            else -> e.message ?: e::class.simpleName ?: "unknown"
        }
        log.w(e) { "HwAttestation 上报失败(fail-open): $detail" }
    }
}

/** 在自有 scope 里跑一次硬件证明上报；失败交给 [HwAttestationExtender.logFailure]。 */
internal suspend fun runHwAttestation(context: KoinBootContext, extender: HwAttestationExtender) {
    try {
        context.koin.scopeRegistry.rootScope.get<HwAttestationCoordinator>().runOnce()
    } catch (e: CancellationException) {
        // Rethrown so a cancellation from doStopping ends the coroutine instead of being logged as
        // a report failure.
        throw e
    } catch (e: Throwable) {
        extender.logFailure(e)
    }
}
