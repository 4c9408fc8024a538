/*
 * Records one failed load: its HTTP status, resource kind, URL and attempt number.
 */
package com.yy.myuko.feature.videoplayer.player

data class PlayerLoadFailure(
    val httpStatusCode: Int?,
    val resourceKind: PlayerFailedResourceKind,
    val resourceUrl: String?,
    val requestAttempt: Int,
)
