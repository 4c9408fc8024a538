/*
 * Immutable playback diagnostic session record with required identifiers and sampling choice,
 * while trace ids, request ids, last failure and timing default to empty or null.
 */
package com.yy.myuko.shared.domain.playback.usecase

internal data class PlaybackDiagnosticSession(
    val sessionId: String,
    val identity: String,
    val boundaryKey: String,
    val sampleRate: Double,
    val sampled: Boolean,
    val serverTraceIds: List<String> = emptyList(),
    val lastRequestFailure: PlaybackRequestFailure? = null,
    val clientRequestIds: List<String> = emptyList(),
    val luaTiming: LuaResolveTimingSnapshot? = null,
)
