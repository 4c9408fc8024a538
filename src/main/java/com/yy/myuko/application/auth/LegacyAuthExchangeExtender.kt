/*
 * Starts the legacy token exchange each time the Koin lifecycle reaches running, on a fresh IO
 * scope with a supervisor job, and cancels that scope on stopping. Inside the coroutine, the use
 * case is resolved from the root scope. A missing binding is logged and ends the coroutine, and a
 * false result is logged as a warning.
 */
package com.yy.myuko.application.auth

import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.auth.usecase.ExchangeLegacyTokenUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Runs the legacy token exchange once per session on a background scope owned by
// this extender; a failed exchange is only logged.
@StabilityInferred(parameters = 0)
internal class LegacyAuthExchangeExtender : KoinLifecycleExtender {
    /**
     * Non-null only between doRunning and doStopping; both methods cancel its job.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // Cancels a scope left by an earlier doRunning before starting another exchange.
        scope?.coroutineContext?.get(Job)?.cancel()
        val koin = context.koin
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        s.launch {
            // get() throws when the graph lacks the binding; treat that as unavailable.
            val useCase = runCatching {
                koin.scopeRegistry.rootScope.get<ExchangeLegacyTokenUseCase>(ExchangeLegacyTokenUseCase::class, null, null)
            }.getOrElse { t ->
                log.e(t) { "Legacy token exchange skipped: use case unavailable (Koin graph misconfigured?)" }
                null
            } ?: return@launch
            // The use case is invoked as a function returning a Boolean; a false result is only
            // logged and not retried.
            if (!useCase()) log.w { "Legacy token exchange failed" }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        private val log = logger("LegacyAuthExchange")
    }
}
