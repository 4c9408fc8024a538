/*
 * Holds one immutable view of a cast session, combining connection state with queue, capabilities,
 * countdown, notice and entitlement data.
 */
package com.yy.myuko.shared.domain.cast

/**
 * Defaults: disconnected, all four capability flags false, entitlement marked stale.
 */
data class CastSessionSnapshot(
    val state: CastSessionState = CastSessionState.Disconnected,
    val queue: CastPlaybackQueue? = null,
    val capabilities: CastDeviceCapabilities = CastDeviceCapabilities(false, false, false, false),
    val countdown: CastAutoPlayCountdown? = null,
    val notice: CastSessionNotice? = null,
    val entitlement: CastEntitlement? = null,
    val remainingSeconds: Long? = null,
    val entitlementStale: Boolean = true,
    val isExiting: Boolean = false,
    val resumeStartedOver: Boolean = false
)
