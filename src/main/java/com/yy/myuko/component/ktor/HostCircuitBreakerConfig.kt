package com.yy.myuko.component.ktor

import kotlin.time.TimeSource

/**
 * Mutable settings. Defaults are a threshold of 5, with window and cooldown of 30000 ms each.
 */
class HostCircuitBreakerConfig {
    /**
     * No bounds check is made; zero or negative values are stored as given, as with the other
     * setters.
     */
    var failureThreshold: Int = 5
    var windowMillis: Long = 30000L
    var cooldownMillis: Long = 30000L

    /**
     * Returns the stored reference, not a copy.
     */
    val criticalOps: Set<String> = CIRCUIT_BREAKER_CRITICAL_OPS

    private val mark = TimeSource.Monotonic.markNow()
    val nowMs: () -> Long = { mark.elapsedNow().inWholeMilliseconds }
}
