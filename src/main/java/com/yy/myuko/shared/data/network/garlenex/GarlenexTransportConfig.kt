/*
 * Which carrier Ktor's API calls take (plain HTTP or the Garlenex loopback transport), and the
 * refresh of that choice; a failed refresh falls back to HTTP only.
 */
package com.yy.myuko.shared.data.network.garlenex

import com.yy.myuko.core.platform.currentTimeMillis

enum class GarlenexHttpMode { HttpOnly, Garlenex }

/** Holds the carrier mode the transport plugin reads on every request. */
class GarlenexTransportConfigController(initialMode: GarlenexHttpMode = GarlenexHttpMode.HttpOnly) {
    @Volatile
    var mode: GarlenexHttpMode = initialMode
}

/**
 * Fetches the carrier mode with [fetchMode] and hands it to [controller]; after a failed fetch the
 * mode is HttpOnly and further fetches wait [failureCooldownMs].
 */
class GarlenexTransportConfigUpdater(
    private val controller: GarlenexTransportConfigController,
    val fetchChannelForLog: String,
    private val failureCooldownMs: Long = 60_000L,
    private val nowMs: () -> Long = ::currentTimeMillis,
    private val fetchMode: suspend () -> GarlenexHttpMode,
) {
    private var lastFailureAtMs: Long? = null

    /** True when the last [refresh] returned false without fetching, inside the failure cooldown. */
    @Volatile
    var lastSkippedByCooldown: Boolean = false
        private set

    fun getCurrentModeForLog(): GarlenexHttpMode = controller.mode

    /** True when a mode was fetched and applied. */
    suspend fun refresh(): Boolean {
        val failedAt = lastFailureAtMs
        lastSkippedByCooldown = failedAt != null && nowMs() - failedAt < failureCooldownMs
        if (lastSkippedByCooldown) return false
        val mode = try {
            fetchMode()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        if (mode == null) {
            lastFailureAtMs = nowMs()
            controller.mode = GarlenexHttpMode.HttpOnly
            return false
        }
        lastFailureAtMs = null
        controller.mode = mode
        return true
    }
}
