/*
 * Models notification payloads as a closed set of variants, one per notice kind, plus a data-less
 * Unknown. Every field in the annotated variants has a default, so kotlinx.serialization fills in
 * absent keys instead of failing. Code can match exhaustively over the sealed interface with when.
 */
package com.yy.myuko.shared.data.notification.model

import kotlinx.serialization.Serializable

sealed interface NoticePayloadApi {
    @Serializable
    data class System(
        val title: String = "",
        val body: RichTextApi = RichTextApi(),
        val action: RouteActionApi? = null,
    ) : NoticePayloadApi

    /**
     * Reply and Like declare identical fields. totalActors is its own value and is not computed
     * from actors.size. replyComment may be null, while myComment and video always hold an object.
     */
    @Serializable
    data class Reply(
        val actors: List<ActorApi> = emptyList(),
        val totalActors: Int = 0,
        val replyComment: CommentRefApi? = null,
        val myComment: CommentRefApi = CommentRefApi(),
        val video: VideoRefApi = VideoRefApi(),
    ) : NoticePayloadApi

    @Serializable
    data class Like(
        val actors: List<ActorApi> = emptyList(),
        val totalActors: Int = 0,
        val replyComment: CommentRefApi? = null,
        val myComment: CommentRefApi = CommentRefApi(),
        val video: VideoRefApi = VideoRefApi(),
    ) : NoticePayloadApi

    @Serializable
    data class Subscription(
        val video: VideoBriefApi = VideoBriefApi(),
        val update: UpdateInfoApi = UpdateInfoApi(),
    ) : NoticePayloadApi

    @Serializable
    data class SocialPm(
        val senderId: String = "",
        val body: String = "",
    ) : NoticePayloadApi

    @Serializable
    data class FeedbackThread(
        val type: String = "",
        val typeLabel: String = "",
        val myExcerpt: String = "",
        val submittedAt: Long = 0L,
        val replyStatus: ReplyStatusApi = ReplyStatusApi(),
        val status: String = "",
    ) : NoticePayloadApi

    /**
     * tag is nullable here, whereas FeedbackThread's replyStatus is never null and defaults to an
     * empty ReplyStatusApi.
     */
    @Serializable
    data class FeedbackMessage(
        val senderId: String = "",
        val body: String = "",
        val tag: FeedbackTagApi? = null,
    ) : NoticePayloadApi

    data object Unknown : NoticePayloadApi
}
