/*
 * Thrown when replay finds no injected entry for a method, URL and sequence; the message shows a
 * URL hash instead of the URL.
 */
package com.yy.myuko.shared.domain.playback.lua

class InjectedHttpMissException(
    private val method: String,
    url: String,
    private val seq: Int,
) : RuntimeException(
    "注入表缺少上游响应: method=$method seq=$seq requestFingerprint=${url.hashCode()}",
) {
    private val requestFingerprint = url.hashCode().toString()
}
