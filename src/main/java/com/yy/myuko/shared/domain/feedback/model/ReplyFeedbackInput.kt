/*
 * Reply payload for one feedback id, where contentType defaults to 1 and images to an empty list.
 */
package com.yy.myuko.shared.domain.feedback.model

data class ReplyFeedbackInput(
    val feedbackId: String,
    val contentType: Int = 1,
    val content: String,
    val images: List<String> = emptyList(),
)
