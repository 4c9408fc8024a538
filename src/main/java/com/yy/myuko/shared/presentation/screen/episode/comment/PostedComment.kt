/*
 * Helpers that shape Comment values for display after local actions. They choose a delete-failure
 * message, turn a server-returned comment into a locally posted one, and replace placeholder
 * author names with the current user's nickname. Placeholder names are detected by comparing
 * against fallbackAuthorName for the same id.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.profile.model.UserProfile
import com.yy.myuko.shared.domain.user.authorDisplayName
import com.yy.myuko.shared.domain.user.fallbackAuthorName
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

fun Comment.isPendingReview(): Boolean = status == 0

/**
 * A blank id or a comment still pending review gets the first message, and every other case gets
 * the second.
 */
fun deleteFailureMessage(
    comment: Comment?,
    commentId: String,
): String =
    if (commentId.isBlank() || comment?.isPendingReview() == true) {
        "删除失败，请稍后刷新再试"
    } else {
        "删除失败，请重试"
    }

fun Comment.asLocallyPostedComment(
    currentUserId: String,
    profile: UserProfile?,
    replyToUserName: String,
): Comment {
    val safeCurrentUserId = currentUserId
    // The profile is used only when its id agrees with the current user, or when either id is
    // blank.
    val matchingProfile =
        profile?.takeIf {
            safeCurrentUserId.isBlank() || it.id.isBlank() || it.id == safeCurrentUserId
        }
    val authorId = userId.ifBlank { safeCurrentUserId }
    val authorName =
        authorDisplayName(
            serverNickname(),
            authorId,
            authorId,
            matchingProfile?.name.orEmpty(),
        )
    // The reply name is chosen in order: the server's name unless it is a placeholder, then the
    // caller's non-blank name, then the profile name for a self-reply, then the server's value as
    // is.
    val serverReplyName =
        this.replyToUserName
            .takeIf { it.isNotBlank() && it != fallbackAuthorName(replyToUserId) }
    val replyName =
        serverReplyName
            ?: replyToUserName.takeIf { it.isNotBlank() }
            ?: if (replyToUserId.isNotBlank() && replyToUserId == authorId) {
                matchingProfile?.name?.takeIf { it.isNotBlank() } ?: this.replyToUserName
            } else {
                this.replyToUserName
            }
    // Pending delete and like flags are cleared, so the new comment starts with no in-flight
    // actions.
    return copy(
        userId = authorId,
        name = authorName,
        replyToUserName = replyName,
        avatarUrl = avatarUrl.ifBlank { matchingProfile?.avatar.orEmpty() },
        isLocallyPosted = true,
        isPendingDelete = false,
        isPendingLike = false,
    )
}

private fun Comment.serverNickname(): String =
    name
        .takeIf { it.isNotBlank() && it != fallbackAuthorName(userId) }
        .orEmpty()

fun Comment.withSelfAuthorName(
    selfId: String,
    selfNickname: String,
): Comment {
    // With a blank id or nickname there is nothing to substitute, so the comment is returned
    // unchanged.
    if (selfId.isBlank() || selfNickname.isBlank()) return this
    fun nameFor(
        id: String,
        name: String,
    ): String =
        if (id == selfId && name == fallbackAuthorName(id)) {
            selfNickname
        } else {
            name
        }
    return copy(
        name = nameFor(userId, name),
        replyToUserName = nameFor(replyToUserId, replyToUserName),
        replies = replies.map { reply -> reply.withSelfAuthorName(selfId, selfNickname) },
    )
}
