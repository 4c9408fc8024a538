/*
 * Holds one cast heartbeat as a kotlinx-serializable payload: sessionId, clientTsMs and tvState
 * are required, and every other field defaults to null.
 */
package com.yy.myuko.shared.data.cast.model

import kotlinx.serialization.Serializable

/**
 * Fields left at their null default are omitted from encoded output unless the Json instance
 * enables encodeDefaults.
 */
@Serializable
data class CastHeartbeatRequest(
    val sessionId: String,
    val clientTsMs: Long,
    val tvState: String,
    val videoId: Long? = null,
    val episodeIndex: Int? = null,
    val episodeName: String? = null,
    val positionSec: Int? = null,
    val tvUdn: String? = null,
    val tvModel: String? = null,
    val tvProtocol: String? = null,
    val phoneDevice: String? = null,
    val meterMethod: String? = null,
    // 真实播放秒数
    val clientRealPlaySeconds: Long? = null,
)
