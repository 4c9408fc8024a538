/*
 * Defines the closed set of failures that casting code reports, so callers can match every case
 * exhaustively; most cases carry no data, and a few carry the detail needed to explain the
 * failure.
 */
package com.yy.myuko.shared.domain.cast.error

import com.yy.myuko.shared.domain.cast.CastEntitlement

sealed interface CastError {
    data object RouteUnavailable : CastError
    data object DeviceDisconnected : CastError
    data class EntitlementRequired(
        val entitlement: CastEntitlement,
    ) : CastError
    data object EntitlementUnknown : CastError
    data object DeviceRejected : CastError
    data object UnsupportedMedia : CastError
    data object MediaUnavailable : CastError
    data object RequestSuperseded : CastError
    data class PlaybackUnavailable(val message: String) : CastError
    /**
     * The queue resolver builds this for a VIP-only quality, with requested set to the queue's
     * quality code, actual left empty and offeredOnLine set to true.
     */
    data class QualityUnavailable(
        val requested: String,
        val actual: String,
        val offeredOnLine: Boolean,
    ) : CastError
    data object ProxyUnavailable : CastError
    data class ProxyDisabled(val localMedia: Boolean) : CastError
    data object PlaybackStatusUnavailable : CastError
    data object PlaybackNotStarted : CastError
    data object StopFailed : CastError
    data object ControlUnavailable : CastError
}
