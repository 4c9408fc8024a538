/*
 * Holds one decoded page of comments; each field has a default, so missing keys still decode.
 */
package com.yy.myuko.shared.data.comment.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

@Serializable
data class CommentListApiData(
    val success: Boolean = true,
    val message: String = "",
    val comments: List<CommentApiItem> = emptyList(),
    val pageinfo: PageInfoApi = PageInfoApi(),
)
