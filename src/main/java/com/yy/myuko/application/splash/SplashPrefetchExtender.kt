/*
 * Starts the splash prefetch use case when the Koin boot is running and cancels it when stopping.
 * If the root scope provides both a LifecycleOwner and the qualified scope, the work is launched
 * bound to the foreground. Otherwise a private IO scope runs it, and doStopping cancels whichever
 * was started.
 */
package com.yy.myuko.application.splash

import androidx.lifecycle.LifecycleOwner

import arrow.core.nonFatalOrThrow

import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.domain.splash.usecase.SplashPrefetchUseCase

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SplashPrefetchExtender : KoinLifecycleExtender {
    /**
     * Set only on the foreground path; it stays null on the fallback path.
     */
    private var job: Job? = null
    /**
     * Set only on the fallback path, so that doStopping can cancel the whole scope.
     */
    private var ownedScope: kotlinx.coroutines.CoroutineScope? = null

    private fun logFailure(e: Throwable) {
        logger.w(e) { "SplashPrefetch failed" }
    }

    override fun doRunning(context: KoinBootContext) {
        val lifecycleOwner = context.koin.scopeRegistry.rootScope
            .getOrNull<LifecycleOwner>()
        val scope = context.koin.scopeRegistry.rootScope.getOrNull<kotlinx.coroutines.CoroutineScope>(anticrackReportScopeQualifier)
        if (lifecycleOwner == null || scope == null) {
            // 缺少 LifecycleOwner 或上报 scope 时，用本 extender 自己持有的 IO scope 直接执行预取。
            val fallbackScope = kotlinx.coroutines.CoroutineScope(
                kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
            ).also { ownedScope = it }
            fallbackScope.launch {
                try {
                    // The use case is resolved inside the coroutine, so a resolution failure is
                    // handled like a prefetch failure.
                    val useCase = context.koin.scopeRegistry.rootScope.get<SplashPrefetchUseCase>()
                    useCase()
                } catch (e: Throwable) {
                    // nonFatalOrThrow rethrows fatal errors and coroutine cancellation; any other
                    // failure is only logged.
                    val failure = e.nonFatalOrThrow()
                    logger.w(failure) { "SplashPrefetch failed" }
                }
            }
            return
        }
        // The returned Job is kept so doStopping can cancel it, and failures are handed to
        // logFailure as onError.
        job = scope.launchReliableOnForeground(
            owner = lifecycleOwner,
            onError = ::logFailure,
            block = {
                val useCase = context.koin.scopeRegistry.rootScope.get<SplashPrefetchUseCase>()
                useCase()
                // A prefetch that returns has done its work; only a thrown failure retries.
                true
            },
        )
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        // Cancelling the SupervisorJob also cancels the fallback prefetch; clearing both fields
        // makes a repeated stop do nothing.
        ownedScope?.coroutineContext?.get(kotlinx.coroutines.Job)?.cancel()
        ownedScope = null
    }

    private companion object {
        val logger = com.yy.myuko.core.platform.logger("SplashPrefetch")
    }
}
