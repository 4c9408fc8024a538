/*
 * Declares the raw response shapes of the feedback endpoints and issues each call through the
 * semantic invoker with the session authority. Every response field has a default, so missing keys
 * decode to empty lists, zero or true instead of failing. Submit and replies encode request models
 * with the shared params Json, while list and reply build their bodies by hand.
 */
package com.yy.myuko.shared.data.feedback.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.feedback.model.FeedbackApiItem
import com.yy.myuko.shared.data.feedback.model.FeedbackMetaApiData
import com.yy.myuko.shared.data.feedback.model.FeedbackPageInfo
import com.yy.myuko.shared.data.feedback.model.FeedbackRepliesRequest
import com.yy.myuko.shared.data.feedback.model.FeedbackReplyApiItem
import com.yy.myuko.shared.data.feedback.model.FeedbackSubmitRequest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One selectable feedback category: an id and a display name.
 */
@Serializable
data class FeedbackTypeApiItem(val id: Int = 0, val name: String = "")

@Serializable
data class FeedbackTypesApiData(val types: List<FeedbackTypeApiItem> = emptyList())

/**
 * One page of the user's submitted feedback, with its paging info.
 */
@Serializable
data class FeedbackListApiData(
    val list: List<FeedbackApiItem> = emptyList(),
    val pageinfo: FeedbackPageInfo = FeedbackPageInfo(),
)

/**
 * feedback is null when the reply page does not include the original submission.
 */
@Serializable
data class FeedbackRepliesApiData(
    val list: List<FeedbackReplyApiItem> = emptyList(),
    val pageinfo: FeedbackPageInfo = FeedbackPageInfo(),
    val feedback: FeedbackMetaApiData? = null,
)

/**
 * success defaults to true, so an ack without that field counts as accepted by the repository.
 */
@Serializable
data class FeedbackAckApiData(val success: Boolean = true, val message: String = "")

/** 意见反馈 API（需登录）。 */
class FeedbackApi(
    private val invoker: SemanticInvoker? = null,
    private val sessionManager: RdicSessionAuthority? = null,
) {
    /**
     * Sends an empty object and, like the guide and engagement calls, passes true as the last
     * argument.
     */
    suspend fun getTypes(): Either<DomainError, FeedbackTypesApiData> =
        invoker.invokeSemantic("feedback.types", "{}", FeedbackTypesApiData.serializer(), sessionManager, true)

    suspend fun submit(request: FeedbackSubmitRequest): Either<DomainError, FeedbackAckApiData> =
        invoker.invokeSemantic(
            "feedback.submit",
            getRdicParamsJson().encodeToString(FeedbackSubmitRequest.serializer(), request),
            FeedbackAckApiData.serializer(),
            sessionManager,
        )

    /**
     * The paging keys pageIndex and pageSize are built by hand.
     */
    suspend fun getList(pageIndex: Int, pageSize: Int): Either<DomainError, FeedbackListApiData> =
        invoker.invokeSemantic(
            "feedback.list",
            buildJsonObject {
                put("pageIndex", pageIndex)
                put("pageSize", pageSize)
            }.toString(),
            FeedbackListApiData.serializer(),
            sessionManager,
        )

    suspend fun getReplies(request: FeedbackRepliesRequest): Either<DomainError, FeedbackRepliesApiData> =
        invoker.invokeSemantic(
            "feedback.replies",
            getRdicParamsJson().encodeToString(FeedbackRepliesRequest.serializer(), request),
            FeedbackRepliesApiData.serializer(),
            sessionManager,
        )

    /**
     * images is sent as a JSON array of strings, so an empty list sends [] instead of omitting the
     * key.
     */
    suspend fun reply(feedbackId: String, contentType: Int, content: String, images: List<String>): Either<DomainError, FeedbackAckApiData> =
        invoker.invokeSemantic(
            "feedback.reply",
            buildJsonObject {
                put("feedbackId", feedbackId)
                put("contentType", contentType)
                put("content", content)
                put("images", JsonArray(images.map(::JsonPrimitive)))
            }.toString(),
            FeedbackAckApiData.serializer(),
            sessionManager,
        )
}
