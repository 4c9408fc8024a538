/*
 * Results of reading a renderer's sink protocols and its transport state. Each Result type keeps
 * "could not find out" (Unknown, Unavailable) apart from a real answer, and an unrecognized state
 * keeps its raw text in Unknown.
 */
package com.yy.myuko.feature.cast.upnp

/** The renderer's Sink protocolInfo entries. */
data class SinkProtocolInfo(val protocols: Set<String>)

sealed interface SinkProtocolInfoResult {
    data object Unknown : SinkProtocolInfoResult
    data class Available(val info: SinkProtocolInfo) : SinkProtocolInfoResult
}

sealed interface PlaybackConfirmationState {
    data object Playing : PlaybackConfirmationState
    data object Transitioning : PlaybackConfirmationState
    data object Paused : PlaybackConfirmationState
    data object Stopped : PlaybackConfirmationState
    data object NoMedia : PlaybackConfirmationState
    data class Unknown(val raw: String) : PlaybackConfirmationState
}

sealed interface PlaybackStateProbeResult {
    data object Unavailable : PlaybackStateProbeResult
    data class Available(val state: PlaybackConfirmationState) : PlaybackStateProbeResult
}
