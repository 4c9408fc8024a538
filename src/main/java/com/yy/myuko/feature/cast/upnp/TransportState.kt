/*
 * Models AVTransport transport states as a closed set; unrecognised raw values are kept in Unknown
 * so they can still be compared or logged.
 */
package com.yy.myuko.feature.cast.upnp

/**
 * AVTransport 的传输状态；未识别的原始状态值保存在 Unknown 中。
 */
sealed interface TransportState {
    data object NoMediaPresent : TransportState
    data object Stopped : TransportState
    data object Transitioning : TransportState
    data object Playing : TransportState
    data object PausedPlayback : TransportState
    data class Unknown(val rawValue: String) : TransportState
}
