package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.serialization.Serializable

/**
 * What the core reports about how it served a reply: [zqVer] the server version it saw,
 * [bodyEnc] the body's encoding on the link ("" when plain), [bodyIn] the body size as received,
 * [retryAfterMs] the wait the server asked for, if any.
 */
@Serializable
data class RdicServed(
    val zqVer: String? = null,
    val bodyEnc: String? = null,
    val bodyIn: Long = 0L,
    val retryAfterMs: Long? = null,
)
