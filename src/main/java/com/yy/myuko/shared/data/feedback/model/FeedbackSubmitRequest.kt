/*
 * Holds the serializable request body for a feedback submission, with a required type code and
 * content plus optional images, contact, device, app, source and context details.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.Serializable

/**
 * Every property except type and content has a default, so callers can leave them out, and
 * decoding input that lacks them still succeeds.
 */
@Serializable
data class FeedbackSubmitRequest(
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
    val context: FeedbackContextPayload? = null,
)
