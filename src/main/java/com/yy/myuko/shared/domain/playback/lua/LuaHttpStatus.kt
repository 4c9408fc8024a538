/*
 * Pairs a host, which may be null, with an HTTP status code.
 */
package com.yy.myuko.shared.domain.playback.lua

data class LuaHttpStatus(
    val host: String?,
    val statusCode: Int,
)
