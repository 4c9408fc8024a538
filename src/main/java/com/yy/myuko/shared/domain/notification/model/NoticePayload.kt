/*
 * Groups the notice payload variants as nested data classes under one interface, so a consumer can
 * branch on a payload's concrete type to read its fields. Unknown is a single object that carries
 * no data.
 */
package com.yy.myuko.shared.domain.notification.model

interface NoticePayload {
    data class Subscription(val video: VideoBrief, val update: UpdateInfo) : NoticePayload
    /**
     * Like and Reply declare identical fields, and totalActors is held apart from actors, so it
     * need not equal the list size.
     */
    data class Like(
        val actors: List<Actor>, val totalActors: Int,
        val replyComment: CommentRef?, val myComment: CommentRef, val video: VideoRef
    ) : NoticePayload
    data class Reply(
        val actors: List<Actor>, val totalActors: Int,
        val replyComment: CommentRef?, val myComment: CommentRef, val video: VideoRef
    ) : NoticePayload
    data class System(
        val title: String, val body: RichText, val action: NoticeAction?
    ) : NoticePayload
    data object Unknown : NoticePayload

    data class SocialPm(val senderId: String, val body: String) : NoticePayload
    data class FeedbackMessage(
        val senderId: String, val body: String, val tag: FeedbackTag?
    ) : NoticePayload
    data class FeedbackThread(
        val type: String, val typeLabel: String, val myExcerpt: String,
        val submittedAt: Long, val replyStatus: ReplyStatus, val status: String
    ) : NoticePayload
}
