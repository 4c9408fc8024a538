/*
 * Immutable value carrying a request's method, path, query, headers and body bytes for the native
 * transport.
 */
package com.yy.myuko.shared.data.network.garlenex

data class GarlenexNativeHttpRequest(
    private val method: String,
    private val path: String,
    private val query: String,
    private val trailingQuery: Boolean,
    private val headers: Map<String, List<String>>,
    private val body: ByteArray
)
