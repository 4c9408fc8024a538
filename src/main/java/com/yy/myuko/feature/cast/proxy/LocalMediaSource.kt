package com.yy.myuko.feature.cast.proxy

import io.ktor.utils.io.ByteReadChannel

/** A byte range of a request: [start] to [endInclusive] (null: to the end). */
data class LocalMediaRange(val start: Long, val endInclusive: Long?)

/**
 * What the proxy sends for a local media request: [contentLength] bytes from [channel], of
 * [totalLength] in all; [range] is set for a ranged answer.
 */
class LocalMediaResponse(
    val channel: ByteReadChannel,
    val contentType: String,
    val contentLength: Long,
    val totalLength: Long,
    val range: LocalMediaRange? = null,
)

/** Local media the cast proxy serves; null when [requestPath] is not this media's. */
fun interface LocalMediaSource {
    suspend fun open(requestPath: String, range: LocalMediaRange?): LocalMediaResponse?
}
