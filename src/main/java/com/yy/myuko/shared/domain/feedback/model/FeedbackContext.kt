/*
 * Identifies the video, player code and episode that a feedback submission concerns.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackContext(
    val videoId: String,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
)
