/*
 * Immutable status snapshot of one cast session: client timestamp, TV state, optional episode and
 * position, device descriptors, and client-reported real play seconds.
 */
package com.yy.myuko.shared.domain.cast

data class CastHeartbeat(
    val sessionId: String,
    val clientTsMs: Long,
    val tvState: String,
    val videoId: String?,
    val episodeIndex: Int?,
    val episodeName: String?,
    val positionSec: Int?,
    val tvUdn: String?,
    val tvModel: String?,
    val tvProtocol: String?,
    val phoneDevice: String?,
    val meterMethod: String?,
    val clientRealPlaySeconds: Long?,
)
