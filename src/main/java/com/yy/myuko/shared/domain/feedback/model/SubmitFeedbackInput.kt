/*
 * Payload for submitting new feedback, in which only type and content must be given.
 */
package com.yy.myuko.shared.domain.feedback.model

/**
 * All other strings default to empty, images to an empty list and context to null.
 */
data class SubmitFeedbackInput(
    val type: Int,
    val content: String,
    val images: List<String> = emptyList(),
    val contact: String = "",
    val deviceName: String = "",
    val deviceModel: String = "",
    val os: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val deviceId: String = "",
    val clientErrorLog: String = "",
    val source: String = "",
    val sourcePage: String = "",
    val context: FeedbackContext? = null,
)
