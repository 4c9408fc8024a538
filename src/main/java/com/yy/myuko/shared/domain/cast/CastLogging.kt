package com.yy.myuko.shared.domain.cast

import com.yy.myuko.core.platform.logger

internal val castDebugLogger = logger("CastDebug")

internal val castAutoPlayLogger = logger("CastAutoPlay")

/** The name of [state]'s kind, for logging state edges (no fields, so updates within a state log nothing). */
fun castSessionStateLogKey(state: CastSessionState?): String = when (state) {
    null -> "None"
    CastSessionState.Disconnected -> "Disconnected"
    is CastSessionState.RecoveryAvailable -> "RecoveryAvailable"
    is CastSessionState.Reconnecting -> "Reconnecting"
    is CastSessionState.Connected -> "Connected"
}
