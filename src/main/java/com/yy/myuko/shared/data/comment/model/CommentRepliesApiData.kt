package com.yy.myuko.shared.data.comment.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/** data 层：楼中楼回复分页结果。 */
@Serializable
data class CommentRepliesApiData(
    val success: Boolean = true,
    val message: String = "",
    val replies: List<CommentApiItem> = emptyList(),
    val pageinfo: PageInfoApi = PageInfoApi(),
)
