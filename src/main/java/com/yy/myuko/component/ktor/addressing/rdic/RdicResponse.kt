package com.yy.myuko.component.ktor.addressing.rdic

/**
 * RDIC request response.
 *
 * `served`, `netValidated` and `retryAfterMs` are null when absent; `retryAfterMs` is in
 * milliseconds. `bodyBytes` is the response body byte length, `-1` when unknown.
 */
data class RdicResponse(
    val status: Int,
    val body: String,
    val sentToCore: Boolean = true,
    val served: RdicServed? = null,
    val netValidated: Boolean? = null,
    val retryAfterMs: Long? = null,
    val bodyBytes: Long = -1L,
)
