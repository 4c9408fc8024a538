package com.yy.myuko.shared.data.comment.model

import com.yy.myuko.shared.data.user.model.UserTitleApiData
import kotlinx.serialization.Serializable

/** One comment as the server sends it; replies nest in [children]. */
@Serializable
data class CommentApiItem(
    val id: String = "",
    val userId: String = "",
    val userNickname: String = "",
    val userAvatar: String = "",
    val createdAt: Long = 0,
    val content: String = "",
    val likeCount: Long = 0,
    val replyCount: Int = 0,
    val children: List<CommentApiItem> = emptyList(),
    val isTop: Int = 0,
    val isDeleted: Boolean = false,
    val voteStatus: Int = 0,
    val levelId: String = "",
    val userTitles: List<UserTitleApiData> = emptyList(),
    val replyToUserId: String = "",
    val replyToUserNickname: String = "",
    val status: Int = 1,
    val videoTitle: String = "",
    val videoCover: String = "",
    val authorType: String = "user",
    val isSelf: Boolean = false,
    val canReport: Boolean = false,
    val canBlock: Boolean = false,
)
