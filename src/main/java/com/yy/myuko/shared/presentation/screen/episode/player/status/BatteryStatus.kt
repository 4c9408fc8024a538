package com.yy.myuko.shared.presentation.screen.episode.player.status

/**
 * Immutable reading. Equality and hash use both percent and isCharging, so a change in either
 * gives a new value. Percent is stored as given, with no range check.
 */
data class BatteryStatus(
    val percent: Int,
    val isCharging: Boolean,
)
