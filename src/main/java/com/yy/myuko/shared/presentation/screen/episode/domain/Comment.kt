/*
 * Holds one comment, with server fields plus local pending flags, and builds its display strings
 * once when constructed. Replies nest as child Comment values of the same shape.
 */
package com.yy.myuko.shared.presentation.screen.episode.domain

import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.util.toRelativeDateText

data class Comment(
    val id: String = "",
    val userId: String = "",
    val name: String,
    val date: Long,
    val comment: String,
    val totalLikes: Long,
    val replyCount: Int = 0,
    val replies: List<Comment> = emptyList(),
    val isTop: Boolean = false,
    val isDeleted: Boolean = false,
    val voteStatus: Int = 0,
    val isLiked: Boolean = false,
    val levelId: String? = null,
    val titles: List<UserTitle> = emptyList(),
    val replyToUserName: String = "",
    val status: Int = 1,
    val videoTitle: String = "",
    val videoCover: String = "",
    val avatarUrl: String = "",
    val authorType: String = "user",
    val isSelf: Boolean = false,
    val canReport: Boolean = false,
    val canBlock: Boolean = false,
    val replyToUserId: String = "",
    /** Posted on this device and not yet read back from the server. */
    val isLocallyPosted: Boolean = false,
    val isPendingDelete: Boolean = false,
    val isPendingLike: Boolean = false,
) {
    /**
     * Set in the initializer, so the relative text matches the moment this object is built, not
     * when it is drawn; copy() runs the constructor again and recomputes it.
     */
    val dateText: String = date.toRelativeDateText()
    val likeCountText: String = totalLikes.formatInteractionCount()
    /**
     * Uses replyCount rather than replies.size, so the summary can count more replies than are
     * loaded; the formatted number goes into a fixed Chinese label.
     */
    val replySummaryText: String = "共${replyCount.formatInteractionCount()}条回复"
}
