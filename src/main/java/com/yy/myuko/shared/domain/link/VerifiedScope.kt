/*
 * Hosts with version, key id and expiry; constructor and copy are internal.
 */
package com.yy.myuko.shared.domain.link

@ConsistentCopyVisibility
public data class VerifiedScope internal constructor(
    val hosts: Set<String>, val version: Long,
    val keyId: String, val expiresAtEpochMs: Long,
)
