/*
 * Holds a download URL, expiry values, concurrency counts and optional script, headers and flags.
 */
package com.yy.myuko.shared.domain.download.model

/**
 * Only the first five fields lack defaults; serverProtocolMatched stays null unless set.
 */
data class BatchDownloadCredential(
    val downloadUrl: String,
    val credentialExpireAtEpochSeconds: Long,
    val expiresInSeconds: Int,
    val concurrencyLimit: Int,
    val activeCount: Int,
    val isClientParse: Boolean = false,
    val luaScript: String? = null,
    val originalUrl: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val concurrencyLimitReported: Boolean = true,
    val serverProtocolMatched: Boolean? = null,
)
