/*
 * Holds one feedback entry as decoded with kotlinx.serialization.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty or zero, and typeId reads the "type" key.
 */
@Serializable
data class FeedbackMetaApiData(
    val id: String = "",
    @SerialName("type") val typeId: Int = 0,
    val typeName: String = "",
    val content: String = "",
    val status: Int = 0,
    val createdAt: Long = 0L,
)
