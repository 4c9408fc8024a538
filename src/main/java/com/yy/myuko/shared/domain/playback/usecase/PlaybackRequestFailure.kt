/*
 * Holds one failed playback request: op, kind, optional code, message, trace id and millisecond
 * time.
 */
package com.yy.myuko.shared.domain.playback.usecase

data class PlaybackRequestFailure(
    val op: String,
    val kind: String,
    val code: Int?,
    val message: String?,
    val traceId: String?,
    val atMs: Long
)
