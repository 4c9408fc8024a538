/*
 * Result of one frame roundtrip: status, flat headers, buffered body.
 */
package com.yy.myuko.component.ktor.addressing

internal data class GarlenexFrameHttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray
)
