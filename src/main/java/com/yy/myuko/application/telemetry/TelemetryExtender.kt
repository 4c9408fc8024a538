/*
 * Starts telemetry components in two startup jobs within one SupervisorJob scope. The immediate
 * job resolves BehaviorTracker and ChannelAnomalyReporter from the root scope and starts
 * TelemetryGate.run. The deferred job waits for startup idle, then resolves RiskEnvTelemetryDriver
 * and starts PlayerEngineGate.run. Failures in either job are logged and ignored, and doStopping
 * cancels everything.
 */
package com.yy.myuko.application.telemetry

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.player.PlayerEngineGate
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.behavior.gate.TelemetryGate
import com.yy.myuko.shared.data.behavior.risk.RiskEnvTelemetryDriver
import com.yy.myuko.shared.data.network.report.ChannelAnomalyReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class TelemetryExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // Cancels a scope left by an earlier doRunning, so its jobs don't run twice alongside the
        // new ones.
        scope?.cancel()
        val localScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = localScope
        localScope.launchStartupWork("TelemetryExtender", Dispatchers.Default) {
            runCatching {
                // Resolving from Koin is the whole step here, and the returned instances are not
                // kept.
                koin.scopeRegistry.rootScope.getOrNull<BehaviorTracker>()
                koin.scopeRegistry.rootScope.getOrNull<ChannelAnomalyReporter>()
                val gate = koin.scopeRegistry.rootScope.getOrNull<TelemetryGate>()
                // The gate runs as a separate child of localScope, so it keeps going after this
                // startup job finishes.
                gate?.let { localScope.launch { it.run() } }
            }.onFailure {
                Log.i { "[Telemetry] doRunning failed(ignored): ${it.message}" }
            }
        }
        // 风控环境 Driver 与播放器引擎门等到启动空闲后再取。
        localScope.launchStartupWork("TelemetryExtender.deferred", StartupDispatchers.Default) {
            // Suspends this job until startup is idle, which delays both lookups below.
            awaitStartupIdle("TelemetryRiskEnv", koin)
            runCatching {
                koin.scopeRegistry.rootScope.getOrNull<RiskEnvTelemetryDriver>()
                val engineGate = koin.scopeRegistry.rootScope.getOrNull<PlayerEngineGate>()
                // Like the telemetry gate, the engine gate runs on its own child of localScope
                // until doStopping cancels it.
                engineGate?.let { localScope.launch { it.run() } }
            }.onFailure {
                Log.i { "[Telemetry] deferred start failed(ignored): ${it.message}" }
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the scope stops the startup jobs and the gate runs; doRunning makes a new one.
        scope?.cancel()
        scope = null
    }

    private companion object {
        val Log = logger("Telemetry")
    }
}
