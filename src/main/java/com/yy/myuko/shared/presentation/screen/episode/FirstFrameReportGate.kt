/*
 * Gates first-frame reports: with a rendered frame and a non-null key, it returns true when the
 * key changes or when a new player or fresh render appears.
 */
package com.yy.myuko.shared.presentation.screen.episode

internal class FirstFrameReportGate {
    private var lastPlayer: Any? = null
    private var lastRendered: Boolean = false
    private var reportedKey: Any? = null

    fun shouldReport(player: Any, firstFrameRendered: Boolean, reportKey: Any?): Boolean {
        // Players are compared by identity, not by equals.
        val playerChanged = firstFrameRendered && (lastPlayer !== player || !lastRendered)
        lastPlayer = player
        lastRendered = firstFrameRendered
        if (!firstFrameRendered || reportKey == null) return false
        if (playerChanged || reportedKey != reportKey) {
            reportedKey = reportKey
            return true
        }
        return false
    }
}
