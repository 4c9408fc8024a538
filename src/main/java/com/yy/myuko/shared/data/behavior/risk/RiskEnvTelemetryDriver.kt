package com.yy.myuko.shared.data.behavior.risk

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.behavior.gate.TelemetryGate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reports the risk environment once per process: on [start] it reads [riskEnvProbe] in [scope] and
 * tracks one [TelemetryPoint.RISK_ENV_PROBE] event with the probed fields through [behaviorTracker].
 * Nothing is read or sent while [telemetry] switches the point off, or without a probe.
 */
class RiskEnvTelemetryDriver(
    private val telemetry: TelemetryGate?,
    private val behaviorTracker: BehaviorTracker,
    private val riskEnvProbe: RiskEnvProbe?,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    @Synchronized
    fun start() {
        if (job != null) return
        val probe = riskEnvProbe ?: return
        job = scope.launch {
            val point = TelemetryPoint.RISK_ENV_PROBE
            if (!(telemetry?.isEnabled(point) ?: point.defaultEnabled)) return@launch
            val fields = try {
                probe.probe()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log.w(t) { "risk env probe failed" }
                return@launch
            }
            if (fields.isNotEmpty()) behaviorTracker.track(name = point.eventType, properties = fields)
        }
    }

    private companion object {
        val log = logger("RiskEnvTelemetry")
    }
}
