/*
 * Converts comments to and from a serializable snapshot form. `of` copies a `Comment` field by
 * field into a `MyCommentSnapshot`, and `toComment` rebuilds a `Comment` from it. Both convert
 * replies recursively, so a whole reply tree moves in one call. Title sources are stored as enum
 * name strings and matched back by name, so a round trip keeps every field.
 */
package com.yy.myuko.shared.presentation.screen.mycomment

import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.UserTitleSource
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import kotlinx.serialization.Serializable

/**
 * Replies use this same type, so kotlinx.serialization encodes a nested reply tree of any depth as
 * nested snapshots.
 */
@Serializable
data class MyCommentSnapshot(
    val id: String,
    val userId: String,
    val name: String,
    val date: Long,
    val comment: String,
    val totalLikes: Long,
    val replyCount: Int,
    val replies: List<MyCommentSnapshot>,
    val isTop: Boolean,
    val isDeleted: Boolean,
    val voteStatus: Int,
    val isLiked: Boolean,
    val levelId: String?,
    val titles: List<MyCommentTitleSnapshot>,
    val replyToUserName: String,
    val status: Int,
    val videoTitle: String,
    val videoCover: String,
    val avatarUrl: String,
    val authorType: String,
    val isSelf: Boolean,
    val canReport: Boolean,
    val canBlock: Boolean,
    val replyToUserId: String
) {
    /**
     * Each reply is converted recursively. Each title's source string is matched against
     * `UserTitleSource` entry names by exact, case-sensitive equality. A stored name such as one
     * from a renamed or removed entry matches nothing and becomes `Unknown`, with no exception
     * thrown.
     */
    fun toComment(): Comment {
        return Comment(
            id = id,
            userId = userId,
            name = name,
            date = date,
            comment = comment,
            totalLikes = totalLikes,
            replyCount = replyCount,
            replies = replies.map { it.toComment() },
            isTop = isTop,
            isDeleted = isDeleted,
            voteStatus = voteStatus,
            isLiked = isLiked,
            levelId = levelId,
            titles = titles.map { snapshot ->
                UserTitle(
                    text = snapshot.text,
                    styleId = snapshot.styleId,
                    source = UserTitleSource.entries.find { it.name == snapshot.source }
                        ?: UserTitleSource.Unknown
                )
            },
            replyToUserName = replyToUserName,
            status = status,
            videoTitle = videoTitle,
            videoCover = videoCover,
            avatarUrl = avatarUrl,
            authorType = authorType,
            isSelf = isSelf,
            canReport = canReport,
            canBlock = canBlock,
            replyToUserId = replyToUserId
        )
    }

    companion object {
        /**
         * The recursion on replies stops at comments whose reply list is empty, so the call depth
         * equals the nesting depth of the tree.
         */
        fun of(c: Comment): MyCommentSnapshot {
            return MyCommentSnapshot(
                id = c.id,
                userId = c.userId,
                name = c.name,
                date = c.date,
                comment = c.comment,
                totalLikes = c.totalLikes,
                replyCount = c.replyCount,
                replies = c.replies.map { of(it) },
                isTop = c.isTop,
                isDeleted = c.isDeleted,
                voteStatus = c.voteStatus,
                isLiked = c.isLiked,
                levelId = c.levelId,
                titles = c.titles.map {
                    // Only the enum's name is kept here, and `toComment` relies on it. Renaming a
                    // `UserTitleSource` entry makes snapshots stored earlier decode that title as
                    // `Unknown`.
                    MyCommentTitleSnapshot(
                        text = it.text,
                        styleId = it.styleId,
                        source = it.source.name
                    )
                },
                replyToUserName = c.replyToUserName,
                status = c.status,
                videoTitle = c.videoTitle,
                videoCover = c.videoCover,
                avatarUrl = c.avatarUrl,
                authorType = c.authorType,
                isSelf = c.isSelf,
                canReport = c.canReport,
                canBlock = c.canBlock,
                replyToUserId = c.replyToUserId
            )
        }
    }
}
