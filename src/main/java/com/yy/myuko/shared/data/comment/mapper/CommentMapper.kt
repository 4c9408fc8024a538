package com.yy.myuko.shared.data.comment.mapper

import com.yy.myuko.shared.data.comment.model.CommentApiItem
import com.yy.myuko.shared.data.user.model.UserTitleApiData
import com.yy.myuko.shared.data.user.model.toDomain
import com.yy.myuko.shared.domain.user.authorDisplayName
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * Both blank and "0" mean no user.
 */
private fun isRealUserId(value: String) = value.isNotBlank() && value != "0"

private fun CommentApiItem.replyToUserName(): String {
    // Returns "" only when the nickname is blank and the id is not a real user.
    if (replyToUserNickname.isBlank() && !isRealUserId(replyToUserId)) return ""
    return authorDisplayName(replyToUserNickname, replyToUserId.takeIf(::isRealUserId).orEmpty())
}

/**
 * Deleted comments keep isDeleted but show placeholder text. Replies map recursively. isVoted is
 * voteStatus == 1. A blank levelId becomes null.
 */
fun CommentApiItem.toDomain(): Comment = Comment(
    id = id,
    userId = userId,
    userName = authorDisplayName(userNickname, userId),
    time = createdAt,
    content = if (isDeleted) "该评论已删除" else content,
    likes = likeCount,
    replyCount = replyCount,
    replies = children.map(CommentApiItem::toDomain),
    isTop = isTop == 1,
    isDeleted = isDeleted,
    voteStatus = voteStatus,
    isVoted = voteStatus == 1,
    levelId = levelId.ifBlank { null },
    userTitles = userTitles.map(UserTitleApiData::toDomain),
    replyToUserName = replyToUserName(),
    status = status,
    videoTitle = videoTitle,
    videoCover = videoCover,
    avatar = userAvatar,
    authorType = authorType,
    isSelf = isSelf,
    canReport = canReport,
    canBlock = canBlock,
    replyToUserId = replyToUserId.takeIf(::isRealUserId).orEmpty(),
)
