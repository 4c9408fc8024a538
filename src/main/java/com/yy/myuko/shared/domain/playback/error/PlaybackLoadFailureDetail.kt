/*
 * The diagnostic mapper reads category, causeClass, host, durationMs and httpStatusCode from this
 * type but never upstreamEmptyBody. Every field has a default, so callers set only what they know.
 */
package com.yy.myuko.shared.domain.playback.error

/**
 * Optional diagnostic detail for a source-resolution failure: a category, the
 * cause class, a host, a duration, an HTTP status code and whether the upstream
 * body was empty.
 */
data class PlaybackLoadFailureDetail(
    val category: String? = null,
    val causeClass: String? = null,
    val host: String? = null,
    val durationMs: Long? = null,
    val httpStatusCode: Int? = null,
    val upstreamEmptyBody: Boolean = false,
) {
    companion object
}
