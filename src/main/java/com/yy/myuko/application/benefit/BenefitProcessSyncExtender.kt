/*
 * Builds a BenefitProcessSync whose lambdas reach BenefitRepository through Koin, then starts one
 * job to run it. If a LifecycleOwner and the qualified CoroutineScope are both bound, the job runs
 * awaitAndSync on that injected scope. Otherwise it runs on a new IO scope, waits for the
 * post-first-frame startup point and syncs once. doStopping cancels the job and any owned scope.
 */
package com.yy.myuko.application.benefit

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LifecycleOwner
import arrow.core.Either
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.foregroundFlow
import com.yy.myuko.application.startup.awaitStartupPostFirstFrame
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitProcessSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlin.coroutines.cancellation.CancellationException

// Drives BenefitProcessSync: follows the injected lifecycle owner on the injected
// report scope when both are bound, otherwise syncs once after the first frame on a
// scope owned by this extender.
@StabilityInferred(parameters = 0)
internal class BenefitProcessSyncExtender : KoinLifecycleExtender {
    /**
     * Holds the sync job from either path; doStopping cancels and clears it.
     */
    private var job: Job? = null
    /**
     * Set only on the fallback path, so stopping never cancels the injected report scope.
     */
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val sync = BenefitProcessSync(
            { resultOf { koin.getOrNull<BenefitRepository>()?.onForeground() } },
            { koin.scopeRegistry.rootScope.getOrNull<BenefitRepository>(null, null) },
        )
        // Prefer the injected lifecycle owner and report scope when both are bound.
        val lifecycleOwner =
            koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>(null, null)
        val reportQualifier = anticrackReportScopeQualifier
        val reportScope = koin.scopeRegistry.rootScope.getOrNull<CoroutineScope>(reportQualifier, null)
        // If either lookup is null, the self-owned path runs, for example when an owner is bound
        // but the report scope is not.
        if (lifecycleOwner != null && reportScope != null) {
            job = reportScope.launch {
                awaitAndSync(lifecycleOwner, this@BenefitProcessSyncExtender, sync)
            }
        } else {
            // Without them, sync once on a self-owned scope.
            val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { ownedScope = it }
            job = lifecycleScope.launch {
                awaitStartupPostFirstFrame("BenefitProcessSync", 2)
                syncOnce(sync)
            }
        }
    }

    /**
     * Either.catch turns a thrown failure into Left, which is logged instead of propagating to the
     * launching coroutine.
     */
    internal suspend fun syncOnce(
        sync: BenefitProcessSync,
    ) {
        Either.catch { sync.onForeground() }
            .onLeft { t -> log.w(t) { "BenefitProcessSync sync failed: ${t.message}" } }
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        // On the injected path ownedScope is null, so only the job is cancelled.
        ownedScope?.coroutineContext?.get(Job)?.cancel()
        ownedScope = null
    }

    private companion object {
        private val log = logger("BenefitProcessSync")
    }
}

/** 首帧之后，App 每次回到前台同步一次。 */
internal suspend fun awaitAndSync(
    owner: LifecycleOwner,
    extender: BenefitProcessSyncExtender,
    sync: BenefitProcessSync,
) {
    awaitStartupPostFirstFrame("BenefitProcessSync", 2)
    foregroundFlow(owner).distinctUntilChanged().filter { it }.collect { extender.syncOnce(sync) }
}

/** [block] 的结果或失败；取消照常向上抛。 */
internal inline fun <T> resultOf(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
