/*
 * Turns the feedback API's raw responses into domain models and its acknowledgement bodies into
 * success or failure. Submission fills any blank device field from the injected DeviceProvider.
 * Both submit and reply then check the ack's success flag, so a reply that decodes fine can still
 * fail. List and reply pages use a fixed page size of 20.
 */
package com.yy.myuko.shared.data.feedback

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.feedback.api.FeedbackAckApiData
import com.yy.myuko.shared.data.feedback.api.FeedbackApi
import com.yy.myuko.shared.data.feedback.model.FeedbackRepliesRequest
import com.yy.myuko.shared.data.feedback.model.FeedbackSubmitRequest
import com.yy.myuko.shared.data.feedback.model.toPayload
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult
import com.yy.myuko.shared.domain.feedback.model.FeedbackMeta
import com.yy.myuko.shared.domain.feedback.model.FeedbackRecord
import com.yy.myuko.shared.domain.feedback.model.FeedbackReply
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult
import com.yy.myuko.shared.domain.feedback.model.FeedbackSenderType
import com.yy.myuko.shared.domain.feedback.model.FeedbackStatus
import com.yy.myuko.shared.domain.feedback.model.FeedbackType
import com.yy.myuko.shared.domain.feedback.model.ReplyFeedbackInput
import com.yy.myuko.shared.domain.feedback.model.SubmitFeedbackInput

/** 意见反馈仓库；提交时设备字段留空的，用本机设备信息补上。 */
class FeedbackRepositoryImpl(
    private val feedbackApi: FeedbackApi,
    private val deviceProvider: DeviceProvider?,
) : FeedbackRepository {
    override suspend fun getFeedbackTypes(): Either<DomainError, List<FeedbackType>> =
        feedbackApi.getTypes().map { data -> data.types.map { FeedbackType(it.id, it.name) } }

    override suspend fun submitFeedback(input: SubmitFeedbackInput): Either<DomainError, Unit> {
        val device = deviceProvider
        // Each device field keeps the caller's value unless it is blank. Otherwise the provider's
        // value is used, and with no provider the field becomes an empty string.
        val request = FeedbackSubmitRequest(
            type = input.type,
            content = input.content,
            images = input.images,
            contact = input.contact,
            deviceName = input.deviceName.ifBlank { device?.deviceName.orEmpty() },
            deviceModel = input.deviceModel.ifBlank { device?.deviceModel.orEmpty() },
            os = input.os.ifBlank { device?.os.orEmpty() },
            osVersion = input.osVersion.ifBlank { device?.osVersion.orEmpty() },
            appVersion = input.appVersion.ifBlank { device?.appVersion.orEmpty() },
            deviceId = input.deviceId.ifBlank { device?.deviceId.orEmpty() },
            clientErrorLog = input.clientErrorLog,
            source = input.source,
            sourcePage = input.sourcePage,
            context = input.context?.toPayload(),
        )
        // flatMap turns a decoded ack with success false into a Left, so callers see one error
        // channel for transport failures and server refusals.
        return feedbackApi.submit(request).flatMap { it.toUnit() }
    }

    /**
     * The page number goes straight through as pageIndex with PAGE_SIZE, and the list total is
     * converted with toInt() for the result.
     */
    override suspend fun getFeedbackList(page: Int): Either<DomainError, FeedbackListResult> =
        feedbackApi.getList(page, PAGE_SIZE).map { data ->
            FeedbackListResult(
                items = data.list.map {
                    // The status value is mapped through FeedbackStatus.fromValue; the other
                    // fields are copied by position.
                    FeedbackRecord(
                        it.id, it.typeId, it.typeName, it.content, FeedbackStatus.fromValue(it.status),
                        it.hasUnreadReply, it.replyCount, it.lastReplyAt, it.createdAt,
                    )
                },
                totalCount = data.pageinfo.total.toInt(),
            )
        }

    /**
     * Unlike the list, this copies both the reply count and the page count as they are. The
     * original feedback is attached only when the reply carries it.
     */
    override suspend fun getFeedbackReplies(feedbackId: String, page: Int): Either<DomainError, FeedbackReplyListResult> =
        feedbackApi.getReplies(FeedbackRepliesRequest(feedbackId, page, PAGE_SIZE)).map { data ->
            FeedbackReplyListResult(
                replies = data.list.map {
                    FeedbackReply(
                        it.id, FeedbackSenderType.fromValue(it.senderType), it.senderName, it.senderAvatar,
                        it.contentType, it.content, it.images, it.createdAt,
                    )
                },
                totalCount = data.pageinfo.total,
                totalPages = data.pageinfo.pages,
                originalFeedback = data.feedback?.let {
                    FeedbackMeta(it.id, it.typeId, it.typeName, it.content, FeedbackStatus.fromValue(it.status), it.createdAt)
                },
            )
        }

    /**
     * Reuses toUnit, so a reply refused in the ack body fails the same way as a refused
     * submission.
     */
    override suspend fun replyFeedback(input: ReplyFeedbackInput): Either<DomainError, Unit> =
        feedbackApi.reply(input.feedbackId, input.contentType, input.content, input.images).flatMap { it.toUnit() }

    /**
     * A refused ack becomes an Http error with code 400 and the server's message, so success=false
     * with message "x" gives Http(400, "x").
     */
    private fun FeedbackAckApiData.toUnit(): Either<DomainError, Unit> =
        if (success) Unit.right() else DomainError.Network.Http(400, message).left()

    private companion object {
        const val PAGE_SIZE = 20
    }
}
