/*
 * Private pairing of raw request body bytes with an optional content type.
 */
package com.yy.myuko.shared.data.network.garlenex

private data class GarlenexPlainRequestBody(
    val bytes: ByteArray,
    val contentType: String?
)
