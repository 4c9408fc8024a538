/*
 * Prefetches the bubble skin catalog in the background once Koin reaches its running stage, and
 * cancels that work when it stops. doRunning picks one of two launch paths: a foreground-reliable
 * launch on the report scope, or a private IO scope. Either path runs prefetchOnce, which waits
 * for startup idle, resolves the use case and the online flow, and sends failures only to warn
 * logs. job and ownedScope keep whichever handle was created so that doStopping can cancel it.
 */
package com.yy.myuko.application.bubbleskin

import androidx.lifecycle.LifecycleOwner
import arrow.core.Either
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.bubbleskin.error.BubbleSkinError
import com.yy.myuko.shared.domain.bubbleskin.usecase.GetBubbleSkinCatalogUseCase
import com.yy.myuko.shared.domain.bubbleskin.usecase.prefetchBubbleSkinCatalogWithRecovery
import com.yy.myuko.shared.domain.common.STARTUP_PREFETCH_RETRY_BACKOFF_MS
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

/**
 * Koin Running 阶段在后台预拉气泡皮肤目录。
 *
 * 失败只按 warn 记录，不阻塞启动流程。
 */
class BubbleSkinPrefetchExtender : KoinLifecycleExtender {

    /**
     * Set only on the report-scope path in doRunning.
     */
    private var job: Job? = null
    /**
     * Set only when doRunning falls back to its own scope.
     */
    private var ownedScope: CoroutineScope? = null

    /**
     * 等待启动 idle 后预拉气泡皮肤目录。
     *
     * 仅当预拉未成功且最后一次失败是通道断开时返回 false。
     */
    private suspend fun prefetchOnce(context: KoinBootContext): Boolean {
        awaitStartupIdle("BubbleSkinPrefetch", context.koin)
        val useCase = context.koin.scopeRegistry.rootScope.get<GetBubbleSkinCatalogUseCase>()
        // Without a registered DownloadNetworkMonitor, the prefetch treats the device as always
        // online.
        val online: Flow<Boolean> =
            context.koin.scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()?.isOnline ?: flowOf(true)
        // 启动退避序列只给第一次调用使用，之后的调用不再做通道断开的快速重试
        var quickRetryBackoffMs: List<Long> = STARTUP_PREFETCH_RETRY_BACKOFF_MS
        var lastFailure: BubbleSkinError? = null
        // lastFailure is overwritten on every run of the block, so it reflects only the latest
        // attempt, and a successful run resets it to null.
        val succeeded = prefetchBubbleSkinCatalogWithRecovery(online) {
            val backoffMs = quickRetryBackoffMs
            // Because the list is cleared before retrying, any later run of this block calls
            // retryWhileChannelDisconnected with an empty backoff list.
            quickRetryBackoffMs = emptyList()
            val result = retryWhileChannelDisconnected(
                Companion::isTransportDisconnected,
                backoffMs,
                { attempt: Int, delayMs: Long, error: BubbleSkinError ->
                    prefetchLogger.w {
                        "BubbleSkinPrefetch 通道断开,${delayMs}ms 后第 $attempt/${backoffMs.size} 次重试: ${error.message}"
                    }
                },
            ) { useCase() }
            result.onLeft { error ->
                prefetchLogger.w { "BubbleSkinPrefetch business error: ${error.message}" }
            }
            lastFailure = result.leftOrNull()
            // A PersistenceFailed error is reported to the recovery helper as true, the same as a
            // Right result.
            result.isRight() || result.leftOrNull() is BubbleSkinError.PersistenceFailed
        }
        val failure = lastFailure
        // If the helper reports false and the last error is Generic with a disconnected channel,
        // this returns false. Any other last error, including PersistenceFailed, returns true.
        return succeeded || failure == null || !isTransportDisconnected(failure)
    }

    private fun logFailure(e: Throwable) {
        val reason = when {
            // Koin resolution errors get a fixed reason. Other errors fall back to their message,
            // then the class simple name, then "unknown".
            e is NoDefinitionFoundException || e is InstanceCreationException -> "DI 依赖未就绪"
            else -> e.message ?: e::class.simpleName ?: "unknown"
        }
        prefetchLogger.w(e) { "BubbleSkinPrefetch failed: $reason" }
    }

    companion object {
        internal val prefetchLogger = logger("BubbleSkinPrefetch")

        private fun isTransportDisconnected(e: BubbleSkinError): Boolean =
            e is BubbleSkinError.Generic && isChannelDisconnected(e.error)
    }

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val lifecycleOwner = koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
        val reportScope = koin.scopeRegistry.rootScope.getOrNull<CoroutineScope>(anticrackReportScopeQualifier)
        // The foreground launch needs both dependencies, and the owned scope is used if either one
        // is missing.
        if (lifecycleOwner != null && reportScope != null) {
            job = reportScope.launchReliableOnForeground(
                lifecycleOwner,
                onError = ::logFailure,
            ) { prefetchOnce(context) }
            return
        }
        // Because of the SupervisorJob, a failing child does not cancel the scope. On this path
        // the Boolean result of prefetchOnce is discarded.
        val scope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        ownedScope = scope
        scope.launch {
            Either.catch { prefetchOnce(context) }.onLeft { logFailure(it) }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Each handle is nulled after it is cancelled, so a second doStopping does nothing
        // further.
        job?.cancel()
        job = null
        ownedScope?.coroutineContext?.get(Job)?.cancel()
        ownedScope = null
    }
}
