/*
 * Asks for one page of a feedback's replies, defaulting to page 1 of 20.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRepliesRequest(
    val feedbackId: String,
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
)
