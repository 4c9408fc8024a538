/*
 * Thrown when an injected body was not decoded losslessly; the message gives method, sequence and
 * a URL hash instead of the URL.
 */
package com.yy.myuko.shared.domain.playback.lua

class InjectedHttpBodyDecodeException(
    private val method: String,
    url: String,
    private val seq: Int,
) : RuntimeException(
    "注入响应体无法无损解码: method=$method seq=$seq requestFingerprint=${url.hashCode()}",
) {
    private val requestFingerprint = url.hashCode().toString()
}
