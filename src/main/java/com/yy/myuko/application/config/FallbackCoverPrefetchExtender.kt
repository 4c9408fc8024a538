/*
 * Starts a background job when Koin reaches its running phase. The job resolves the fallback cover
 * image URL and passes it to the prefetcher. The scope field links doRunning to doStopping, which
 * cancels that job. Failures inside the job are logged as warnings rather than propagated.
 */
package com.yy.myuko.application.config

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.config.FallbackCoverPrefetcher
import com.yy.myuko.shared.domain.config.AppUiConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 在 Koin 的 running 阶段派发后台预热默认目录封面（见 [FallbackCoverPrefetcher]）。
 */
class FallbackCoverPrefetchExtender : KoinLifecycleExtender {
    /**
     * Holds null before doRunning and after doStopping, so doStopping without a prior run has
     * nothing to cancel.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // The SupervisorJob is created here, so this scope does not depend on any other job.
        val local = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = local
        local.launch {
            // Either.catch turns a thrown lookup or prefetch error into a Left value, which is
            // then only logged.
            Either.catch {
                val url = context.koin.get<AppUiConfigRepository>().resolveFallbackCoverImageUrl()
                context.koin.get<FallbackCoverPrefetcher>().prefetchIfChanged(url)
            }.onLeft { t -> Logger.w(t) { "FallbackCoverPrefetch failed: ${t.message}" } }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the scope's Job stops the prefetch if it is still running.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        val Logger: Logger = logger("FallbackCoverPrefetch")
    }
}
