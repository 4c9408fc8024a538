/*
 * Holds a resolved download's URL, size, headers and optional script data; every property has a
 * default, so kotlinx.serialization can decode input that omits any key.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadResolveApiData(
    val downloadUrl: String = "",
    val estimatedSize: Long? = null,
    val headers: Map<String, String> = emptyMap(),
    val isClientParse: Boolean = false,
    val luaScript: String? = null,
    val originalUrl: String? = null
)
