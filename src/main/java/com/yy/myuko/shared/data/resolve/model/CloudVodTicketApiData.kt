/*
 * Serializable ticket with P2P flag, domains and expiry; absent fields default to empty, false or
 * zero.
 */
package com.yy.myuko.shared.data.resolve.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudVodTicketApiData(
    val ticket: String = "",
    val p2pAllowed: Boolean = false,
    val p2pDomains: List<String> = emptyList(),
    val expiresAt: Long = 0L
)
