/*
 * Holds a native transport response: status code, multi-valued headers and raw body bytes.
 */
package com.yy.myuko.shared.data.network.garlenex

data class GarlenexNativeHttpResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray
)
