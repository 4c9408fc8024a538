/*
 * Carries a resolved download URL; size, headers, client-parse flag, script and original URL all
 * have defaults.
 */
package com.yy.myuko.shared.domain.download.model

data class DownloadResolveResult(
    val downloadUrl: String,
    val estimatedSize: Long? = null,
    val headers: Map<String, String> = emptyMap(),
    val isClientParse: Boolean = false,
    val luaScript: String? = null,
    val originalUrl: String? = null,
)
