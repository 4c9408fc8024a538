/*
 * Immutable value holding a network hold's origin, deadline in milliseconds and attempt count.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

data class FinishNetworkHold(
    val origin: NetworkHoldOrigin = NetworkHoldOrigin.FinishNotNearEnd,
    val deadlineMs: Long = 0L,
    val attempts: Int = 0,
)
