package com.yy.myuko.feature.cast.ssdp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Tracks description downloads per LOCATION: one resolution at a time per location, a resolved
 * location is leased for its max-age (while USN/BOOTID/CONFIGID match), and a location announced
 * again while its failed resolution was running gets one retry.
 */
internal class LocationResolutionTracker(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val inFlight = mutableMapOf<String, Boolean>()
    private val leases = mutableMapOf<String, ResolvedLocationLease>()

    /** True when [headers] should start a resolution now. */
    @Synchronized
    fun begin(headers: Map<String, String>): Boolean {
        val location = headers["location"] ?: return false
        val identity = headers.toResolutionIdentity(location)
        val lease = leases[location]
        if (lease != null && lease.expiresAtMillis > nowMs() && lease.matches(identity)) return false
        if (location in inFlight) {
            inFlight[location] = true
            return false
        }
        inFlight[location] = false
        return true
    }

    /** Ends a resolution; returns true when a retry was asked for meanwhile and the resolution failed. */
    @Synchronized
    fun complete(headers: Map<String, String>, resolved: Boolean): Boolean {
        val location = headers["location"] ?: return false
        val retryWanted = inFlight.remove(location) == true
        if (resolved) {
            leases[location] = ResolvedLocationLease(
                identity = headers.toResolutionIdentity(location),
                expiresAtMillis = saturatingAdd(nowMs(), deviceLeaseMillis(headers)),
            )
            return false
        }
        return retryWanted
    }
}

internal class DeviceResolutionPool(
    scope: CoroutineScope,
    private val timeoutMillis: () -> Long,
    private val resolve: suspend (Map<String, String>, Long) -> DeviceInfo?,
    private val emit: suspend (DeviceInfo) -> Unit,
    private val onResolutionStarted: () -> Unit,
    private val onRetryQueued: () -> Unit,
) {
    private val poolScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    val locations = LocationResolutionTracker()

    /** Starts resolving [headers] unless its location is in flight or leased; true when started. */
    fun enqueue(headers: Map<String, String>): Boolean {
        if (!locations.begin(headers)) return false
        start(headers)
        return true
    }

    suspend fun emit(info: DeviceInfo) = emit.invoke(info)

    fun cancel() = poolScope.cancel()

    private fun start(headers: Map<String, String>) {
        onResolutionStarted()
        poolScope.launch {
            var resolved = false
            try {
                val info = resolve(headers, timeoutMillis()) ?: return@launch
                emit(info)
                resolved = true
            } finally {
                if (locations.complete(headers, resolved) && locations.begin(headers)) {
                    onRetryQueued()
                    start(headers)
                }
            }
        }
    }
}
