/*
 * One HTTP record (URL, method, status, headers, body, seq) carried in ClientInject's injectedHttp
 * list.
 */
package com.yy.myuko.shared.domain.playback.model

data class InjectedHttp(
    val url: String,
    val status: Int,
    val headers: Map<String, String>,
    val body: String,
    val seq: Int,
    val method: String,
    val bodyDecodedWithoutLoss: Boolean
)
