/*
 * Converts API comment items into domain Comment values, recursing into child replies and
 * resolving display names for both the author and the replied-to user. Reply-target ids equal to
 * "0" or blank become an empty string, so the domain model never carries that sentinel.
 */
package com.yy.myuko.shared.data.comment.mapper

import com.yy.myuko.shared.data.comment.model.CommentApiItem
import com.yy.myuko.shared.data.user.model.UserTitleApiData
import com.yy.myuko.shared.data.user.model.toDomain
import com.yy.myuko.shared.domain.user.authorDisplayName
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * An id counts as real only when it is non-blank and not the literal "0"; for example, "0" and " "
 * fail, while "42" passes.
 */
private fun isRealUserId(value: String) = value.isNotBlank() && value != "0"

/**
 * Returns an empty name only when the nickname is blank and the id is not real; otherwise
 * authorDisplayName gets the nickname plus the id, or an empty id if it is the "0" sentinel.
 */
private fun CommentApiItem.replyToUserName(): String {
    if (replyToUserNickname.isBlank() && !isRealUserId(replyToUserId)) return ""
    return authorDisplayName(replyToUserNickname, replyToUserId.takeIf(::isRealUserId).orEmpty())
}

/**
 * Deleted comments keep isDeleted but show placeholder text. Replies map recursively. isLiked is
 * voteStatus == 1. A blank levelId becomes null.
 */
fun CommentApiItem.toDomain(): Comment = Comment(
    id = id,
    userId = userId,
    name = authorDisplayName(userNickname, userId),
    date = createdAt,
    comment = if (isDeleted) "该评论已删除" else content,
    totalLikes = likeCount,
    replyCount = replyCount,
    replies = children.map(CommentApiItem::toDomain),
    isTop = isTop == 1,
    isDeleted = isDeleted,
    voteStatus = voteStatus,
    isLiked = voteStatus == 1,
    levelId = levelId.ifBlank { null },
    titles = userTitles.map(UserTitleApiData::toDomain),
    replyToUserName = replyToUserName(),
    status = status,
    videoTitle = videoTitle,
    videoCover = videoCover,
    avatarUrl = userAvatar,
    authorType = authorType,
    isSelf = isSelf,
    canReport = canReport,
    canBlock = canBlock,
    replyToUserId = replyToUserId.takeIf(::isRealUserId).orEmpty(),
)
