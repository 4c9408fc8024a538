package com.yy.myuko.shared.presentation.screen.interaction

import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

/**
 * 把 [replyCommentId] 对应消息的评论赞状态切到 [liked]，
 * 其余消息原样返回。**不改点赞数**。
 */
private fun List<Notice<NoticePayload.Reply>>.withReplyCommentLiked(
    replyCommentId: String,
    liked: Boolean,
): List<Notice<NoticePayload.Reply>> =
    map { notice ->
        val reply = notice.payload.replyComment
        // Notices without a replyComment are left unchanged. Every reply with a matching id is
        // updated, not just the first.
        if (reply != null && reply.id == replyCommentId) {
            notice.copy(payload = notice.payload.copy(replyComment = reply.copy(liked = liked)))
        } else {
            notice
        }
    }
