package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 一条旧 ID 映射结果；status 为 mapped / notFound / ambiguous，mapped 时带 newId。 */
@Serializable
data class VideoIdMappingApiItem(
    val oldId: String = "",
    val status: String = "",
    val newId: String? = null,
)

/** 旧 ID 批量映射请求（单批不超过 20 个）。 */
@Serializable
data class VideoIdMappingRequest(
    val oldIds: List<String>,
)
