package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.Serializable

/** 分类列表请求体；[etag] 为缓存的 dataId（条件请求），null 键按格式设置省略。 */
@Serializable
internal data class TypesRequest(
    val page: Int,
    val pageSize: Int,
    val categoryId: String? = null,
    val keyword: String? = null,
    val isActive: String? = null,
    val etag: String? = null,
)
