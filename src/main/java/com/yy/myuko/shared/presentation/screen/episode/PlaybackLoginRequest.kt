/*
 * Pairs a generation number with the action to retry.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class PlaybackLoginRequest(
    val generation: Long,
    val retry: PlaybackLoginRetry,
)
