/*
 * Runs advertising initialization on a background scope when the Koin lifecycle reaches running,
 * and tears it down on stopping. doRunning builds one scope, keeps it in a field, and launches two
 * independent children in it. The first resolves and invokes the init use case, and the second
 * attaches the optional slot reset to the same scope. The supervisor job keeps one child's failure
 * from cancelling the other. doStopping cancels that job, which stops both children and whatever
 * the reset launched into the scope.
 */
package com.yy.myuko.application.advertising

import arrow.core.Either
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdSlotVipExemptionReset
import com.yy.myuko.shared.domain.ad.usecase.InitAdvertisingUseCase
import com.yy.myuko.shared.domain.crash.LinkageCrashSim
import com.yy.myuko.shared.domain.crash.verifyRejectLine
import com.yy.myuko.shared.domain.crash.isLinkageError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

/**
 * 在 IO 协程中初始化广告的 [KoinLifecycleExtender]。
 *
 * [doRunning] 自建 `SupervisorJob() + Dispatchers.IO` 的 scope，从 Koin 根 scope 取 `InitAdvertisingUseCase` 执行，
 * 并在已注册时把 `AdSlotVipExemptionReset` 挂到同一 scope；[doStopping] cancel。
 * 失败经 [logFailure] 以 `Severity.Warn` 记录。
 */
class AdvertisingInitExtender : KoinLifecycleExtender {

    /**
     * Null until doRunning runs and again after doStopping; it is the only handle doStopping has
     * to the running work.
     */
    private var scope: CoroutineScope? = null

    private fun logFailure(e: Throwable) {
        // DI resolution errors get a fixed message, and other errors fall back from message to
        // class simple name to "unknown"; e.g. an exception with a null message yields its class
        // name.
        val msg = if (e is NoDefinitionFoundException || e is InstanceCreationException) "DI 依赖未就绪" else (e.message ?: e::class.simpleName ?: "unknown")
        log.w(e) { "AdvertisingInit failed: $msg" }
    }

    override fun doRunning(context: KoinBootContext) {
        // SupervisorJob keeps a failure in one launched child from cancelling its sibling.
        val initScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = initScope
        initScope.launch {
            try {
                // This call sits outside Either.catch, so anything it throws reaches the outer
                // catch instead of logFailure.
                LinkageCrashSim.throwIfEnabled("ad_init")
                Either.catch {
                    val initAdvertising: InitAdvertisingUseCase =
                        context.koin.scopeRegistry.rootScope.get<InitAdvertisingUseCase>(InitAdvertisingUseCase::class)
                    initAdvertising.invoke()
                }.onLeft { e -> logFailure(e) }
            } catch (e: Throwable) {
                // 只吞下链接错误并记录，其余异常照常抛出
                if (!e.isLinkageError()) throw e
                // A linkage error is logged here and not rethrown, so the coroutine ends quietly.
                log.w { verifyRejectLine("ad_init", e) }
            }
        }
        // AdSlotVipExemptionReset 未注册时为 null，不做任何事。
        initScope.launch {
            Either.catch {
                val reset = context.koin.scopeRegistry.rootScope.getOrNull<AdSlotVipExemptionReset>(AdSlotVipExemptionReset::class)
                // launchIn(initScope) ties the reset's work to this scope, so doStopping cancels
                // it too.
                reset?.launchIn(initScope)
            }.onLeft { e -> logFailure(e) }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the scope's job cancels both launched children and everything started in the
        // scope.
        scope?.coroutineContext?.get(Job)?.cancel()
        // Clearing the field makes a repeated doStopping a no-op.
        scope = null
    }

    private companion object {
        private val log = logger("AdvertisingInit")
    }
}
