package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.Serializable

/** data 层：楼中楼分页请求参数。 */
@Serializable
data class CommentRepliesRequest(
    val rootId: String,
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
    val sortBy: String = "hot",
)
