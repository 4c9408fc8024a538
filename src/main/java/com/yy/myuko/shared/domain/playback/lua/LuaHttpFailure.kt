/*
 * Host, elapsed milliseconds and exception class name of a failed Lua HTTP call.
 */
package com.yy.myuko.shared.domain.playback.lua

data class LuaHttpFailure(
    val host: String?,
    val durationMs: Long,
    val causeClass: String?,
)
