/*
 * Carries the playback context that is attached to a feedback submission.
 */
package com.yy.myuko.shared.data.feedback.model

import com.yy.myuko.shared.domain.feedback.model.FeedbackContext
import kotlinx.serialization.Serializable

/** 反馈所在的播放上下文：视频、线路与分集。 */
@Serializable
data class FeedbackContextPayload(
    val videoId: String,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
)

/**
 * Copies the four domain fields one to one into the serializable payload.
 */
fun FeedbackContext.toPayload(): FeedbackContextPayload = FeedbackContextPayload(videoId, playerCode, episodeNum, episodeName)
