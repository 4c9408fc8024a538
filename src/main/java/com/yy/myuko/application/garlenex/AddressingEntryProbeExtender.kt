/*
 * Reads the real-probe decision from Koin's root scope when Koin starts running, mirrors it to
 * native and logs it, and only when it is enabled hooks an AddressingEntryProbeKicker to network
 * switches and to returns to the foreground. A separate job verifies the entries once after
 * startup idle, whatever the decision is. Every job runs in one SupervisorJob scope, which
 * doStopping cancels. Each Koin lookup is wrapped in runCatching, so a missing binding or a
 * failing call skips that step instead of crashing.
 */
package com.yy.myuko.application.garlenex

import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.application.common.foregroundFlow
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.AddressingClientSlot
import com.yy.myuko.component.ktor.addressing.AddressingEntryProbeKicker
import com.yy.myuko.component.ktor.addressing.RealProbeDecision
import com.yy.myuko.component.ktor.addressing.applyRealProbeToNative
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.addressing.AddressingClient
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import org.koin.core.Koin

/**
 * AddressingEntryProbeExtender —— 启动期读取真探针开关并镜像给 native；开关打开时启动入口重探监听。
 */
class AddressingEntryProbeExtender : KoinLifecycleExtender {

    /**
     * Set by doRunning and cancelled and cleared by doStopping. Cancelling it stops the watchers
     * and the deferred verify.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // Looked up once, before any job starts. A null owner means no foreground trigger is
        // wired.
        val owner = runCatching { koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>() }.getOrNull()
        // SupervisorJob keeps a failure in one child from cancelling the other children.
        val localScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = localScope
        localScope.launch {
            // 取不到开关时按关闭处理。
            val decision = runCatching { koin.scopeRegistry.rootScope.getOrNull<RealProbeDecision>() }
                .getOrNull() ?: RealProbeDecision.Off
            // A native failure is swallowed so that logging and watching still happen.
            runCatching { applyRealProbeToNative(decision.enabled) }
            Logger.i { decision.logLine() }

            // Launches into this coroutine, so the watchers become its children and stop when
            // localScope is cancelled.
            if (decision.enabled) watch(this, koin, owner, decision)
        }
        // Runs alongside the decision job and does not depend on decision.enabled.
        localScope.launch { runDeferredProbe(koin) }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }

    /**
     * 组装重探 kicker，并在给定 scope 中启动网络变化与（有 owner 时）生命周期两路触发。
     */
    private fun watch(
        scope: CoroutineScope,
        koin: Koin,
        owner: LifecycleOwner?,
        decision: RealProbeDecision,
    ) {
        // 首次触发时才懒取 AddressingClient；取不到时重探与校验都返回 false。
        val client: AddressingClient? by lazy {
            runCatching { koin.scopeRegistry.rootScope.getOrNull<AddressingClientSlot>()?.client }
                .getOrNull()
        }
        // A monotonic mark, so nowMs counts from here and ignores wall-clock changes. For example,
        // 1.5 s later it returns 1500.
        val epoch = TimeSource.Monotonic.markNow()
        val kicker = AddressingEntryProbeKicker(
            enabled = { decision.enabled },
            onNetworkChanged = { client?.onNetworkChanged() ?: false },
            verifyEntriesNow = { client?.verifyEntriesNow() ?: false },
            nowMs = { epoch.elapsedNow().inWholeMilliseconds },
            log = { Logger.i { it } },
        )

        scope.launch { runEntryProbe(koin, kicker) }

        if (owner != null) {
            scope.launch { watchOwnerLifecycle(owner, kicker) }
        }
    }

    private companion object {
        val Logger = logger("AddressingEntryProbe")
    }
}

/** 网络每次切换时让 [kicker] 触发入口重探（它自带节流）；没有网络监视器时什么也不做。 */
internal suspend fun runEntryProbe(koin: Koin, kicker: AddressingEntryProbeKicker) {
    // Returning here quietly ends this job.
    val monitor = runCatching { koin.scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>() }.getOrNull() ?: return
    // Suspends for as long as the scope lives, with one networkChanged call per emitted switch.
    monitor.defaultNetworkSwitches.collect { kicker.networkChanged() }
}

/** App 每次回到前台（启动时的首次不算）让 [kicker] 触发入口校验。 */
internal suspend fun watchOwnerLifecycle(owner: LifecycleOwner, kicker: AddressingEntryProbeKicker) {
    // For true, true, false, true the flow becomes true, false, true after distinctUntilChanged,
    // then false, true after drop(1), then true after filter, giving one appForeground call.
    foregroundFlow(owner).distinctUntilChanged().drop(1).filter { it }.collect { kicker.appForeground() }
}

/** 启动 idle 之后校验一次入口（与真探针开关无关）；取不到寻址客户端时跳过。 */
internal suspend fun runDeferredProbe(koin: Koin) {
    awaitStartupIdle("AddressingEntryProbe", koin)
    val client = runCatching { koin.scopeRegistry.rootScope.getOrNull<AddressingClientSlot>()?.client }.getOrNull() ?: return
    // Both the result and any failure are ignored.
    runCatching { client.verifyEntriesNow() }
}
