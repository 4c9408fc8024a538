package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 批量下载凭证的并发额度：上限（缺省为未下发）与在用数。 */
@Serializable
data class BatchCredentialConcurrencyApiData(
    val limit: Int? = null,
    val active: Int = 0,
)
