/*
 * Models the cast connection lifecycle as a closed set of states, from disconnected through
 * recovery and reconnecting to connected.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo

sealed interface CastSessionState {
    data object Disconnected : CastSessionState
    data class RecoveryAvailable(
        val deviceName: String,
        val recoverUntilMillis: Long
    ) : CastSessionState
    data class Reconnecting(val deviceName: String, val attempt: Int) : CastSessionState
    data class Connected(
        val device: DeviceInfo,
        val playback: CastRemotePlayback?
    ) : CastSessionState {
        /**
         * Read from the device's friendlyName once, at construction.
         */
        val deviceName: String = device.friendlyName
    }
}
