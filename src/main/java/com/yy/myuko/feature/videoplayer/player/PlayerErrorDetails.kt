/*
 * Holds structured details of a player failure, where every field is optional except the failed
 * resource kind, which is derived from the failed URL's file extension.
 */
package com.yy.myuko.feature.videoplayer.player

/**
 * Structured player failure details.
 */
data class PlayerErrorDetails(
    val errorCodeName: String? = null,
    val errorMessage: String? = null,
    val httpStatusCode: Int? = null,
    val errorCauseClass: String? = null,
    val failedResourceKind: PlayerFailedResourceKind,
    val failedResourceUrl: String? = null,
    val requestAttempt: Int? = null,
    val requestDurationMs: Long? = null,
    val requestTtfbMs: Long? = null,
    val requestBytesLoaded: Long? = null,
    val mediaStartTimeMs: Long? = null,
    val mediaEndTimeMs: Long? = null,
    val trackBitrateBps: Long? = null,
    val trackWidth: Int? = null,
    val trackHeight: Int? = null,
    val cdnRequestId: String? = null,
    val clientRequestId: String? = null,
)

internal fun classifyPlayerFailedResourceKind(failedResourceUrl: String?): PlayerFailedResourceKind {
    /**
     * A null URL becomes empty and falls through to Other, and lowercasing makes the suffix checks
     * case-insensitive.
     */
    val normalized = failedResourceUrl?.lowercase().orEmpty()
    return when {
        normalized.endsWith(".m3u8") || normalized.endsWith(".mpd") -> PlayerFailedResourceKind.Manifest
        normalized.endsWith(".ts") || normalized.endsWith(".m4s") -> PlayerFailedResourceKind.Segment
        normalized.endsWith(".key") -> PlayerFailedResourceKind.Key
        else -> PlayerFailedResourceKind.Other
    }
}
