/*
 * Holds a feedback reply in a serializable form for the detail screen, storing the sender type as
 * its Int value. The companion's of flattens a domain FeedbackReply into a snapshot, and toReply
 * rebuilds the reply.
 */
package com.yy.myuko.shared.presentation.screen.feedback.detail

import com.yy.myuko.shared.domain.feedback.model.FeedbackReply
import com.yy.myuko.shared.domain.feedback.model.FeedbackSenderType
import kotlinx.serialization.Serializable

/** 反馈回复快照 */
@Serializable
data class FeedbackReplySnapshot(
    val id: String,
    val senderType: Int,
    val senderName: String,
    val senderAvatar: String,
    val contentType: Int,
    val content: String,
    val images: List<String>,
    val createdAt: Long,
) {
    /**
     * Converts the stored Int back to a FeedbackSenderType through fromValue. Every other field is
     * passed through unchanged.
     */
    fun toReply() = FeedbackReply(
        id = id,
        senderType = FeedbackSenderType.fromValue(senderType),
        senderName = senderName,
        senderAvatar = senderAvatar,
        contentType = contentType,
        content = content,
        images = images,
        createdAt = createdAt,
    )

    companion object {
        // Stores senderType.value so that the snapshot holds only ints, longs, strings and a
        // string list.
        fun of(reply: FeedbackReply) = FeedbackReplySnapshot(
            id = reply.id,
            senderType = reply.senderType.value,
            senderName = reply.senderName,
            senderAvatar = reply.senderAvatar,
            contentType = reply.contentType,
            content = reply.content,
            images = reply.images,
            createdAt = reply.createdAt,
        )
    }
}
