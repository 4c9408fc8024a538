/*
 * Contract for feedback: the type list, submitting, my paged feedback, the paged replies of one
 * item and posting a reply. Each call fails with a plain DomainError, which the feedback use cases
 * map to FeedbackError.
 */
package com.yy.myuko.shared.domain.feedback

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult
import com.yy.myuko.shared.domain.feedback.model.FeedbackType
import com.yy.myuko.shared.domain.feedback.model.ReplyFeedbackInput
import com.yy.myuko.shared.domain.feedback.model.SubmitFeedbackInput

/** 意见反馈。实现在 data 层。 */
interface FeedbackRepository {
    suspend fun getFeedbackTypes(): Either<DomainError, List<FeedbackType>>

    suspend fun submitFeedback(input: SubmitFeedbackInput): Either<DomainError, Unit>

    /** 我的反馈，页码从 1 开始。 */
    suspend fun getFeedbackList(page: Int): Either<DomainError, FeedbackListResult>

    /** 某条反馈的回复，页码从 1 开始。 */
    suspend fun getFeedbackReplies(feedbackId: String, page: Int): Either<DomainError, FeedbackReplyListResult>

    suspend fun replyFeedback(input: ReplyFeedbackInput): Either<DomainError, Unit>
}
