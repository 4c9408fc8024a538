package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState

/**
 * The phone player's standing for one player and episode: taken at [baselinePositionMs], then fed
 * every cast snapshot. While a TV is connected the TV's side records the progress; once none is,
 * the phone plays as the fallback and its own progress is reported when it is switched away.
 */
class PhoneFallbackBaseline(val baselinePositionMs: Long) {
    private var tvConnected = false

    /** The phone position at the last snapshot. */
    var lastPhonePositionMs: Long = baselinePositionMs
        private set

    fun onCastSnapshot(snapshot: CastSessionSnapshot, phonePositionMs: Long) {
        tvConnected = snapshot.state is CastSessionState.Connected
        lastPhonePositionMs = phonePositionMs
    }

    /** True while no TV is connected, so the phone player's progress is the one to report. */
    val avoidCodecSwitch: Boolean
        get() = !tvConnected
}
