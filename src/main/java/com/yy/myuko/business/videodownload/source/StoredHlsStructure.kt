package com.yy.myuko.business.videodownload.source

/**
 * The stored HLS structure marker with its strict fingerprint and hosts.
 */
data class StoredHlsStructure(
    val strictFingerprint: String,
    val hosts: String,
    val structure: HlsSourceStructure
)
