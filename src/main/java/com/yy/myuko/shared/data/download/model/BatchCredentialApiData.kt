package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 批量分片的下载凭证（二次解析结果）。 */
@Serializable
data class BatchCredentialApiData(
    val downloadUrl: String = "",
    val credentialExpireAt: Long = 0,
    val expiresIn: Int = 0,
    val concurrency: BatchCredentialConcurrencyApiData = BatchCredentialConcurrencyApiData(),
    val isClientParse: Boolean = false,
    val luaScript: String? = null,
    val originalUrl: String? = null,
    val protocolMatched: Boolean? = null,
)
