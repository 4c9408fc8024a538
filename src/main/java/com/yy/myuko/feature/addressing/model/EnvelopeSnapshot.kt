/*
 * A value snapshot of envelope metadata: version, tenant and app ids, ttl, resolve time in
 * seconds, key, release, and gray and signed flags.
 */
package com.yy.myuko.feature.addressing.model

data class EnvelopeSnapshot(
    val configVersion: String,
    val tenantId: String,
    val appId: String,
    val ttl: Int,
    val resolvedAtSec: Long,
    val keyId: String,
    val releaseId: String,
    val grayRelease: Boolean,
    val signed: Boolean,
)
