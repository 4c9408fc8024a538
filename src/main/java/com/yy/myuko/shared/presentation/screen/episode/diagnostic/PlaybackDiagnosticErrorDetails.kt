/*
 * Holds the fields recorded for one playback failure: error identity and cause, the failed
 * resource and its request timing, the media time range and track, and the request IDs.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailedResourceKind

/**
 * Every field is nullable, so each can be left out on its own; being a data class, it gets value
 * equality and copy.
 */
data class PlaybackDiagnosticErrorDetails(
    val code: String?,
    val message: String?,
    val httpStatusCode: Int?,
    val causeClass: String?,
    val failedResourceKind: PlaybackDiagnosticFailedResourceKind?,
    val failedResourceUrl: String?,
    val requestAttempt: Int?,
    val requestDurationMs: Long?,
    val requestTtfbMs: Long?,
    val requestBytesLoaded: Long?,
    val mediaStartTimeMs: Long?,
    val mediaEndTimeMs: Long?,
    val trackBitrateBps: Long?,
    val trackWidth: Int?,
    val trackHeight: Int?,
    val cdnRequestId: String?,
    val clientRequestId: String?,
)
