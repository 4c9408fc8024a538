/*
 * Serializable wire form of a patch report, with the event type as an Int and the error code as a
 * String; optional fields default to null, so decoding accepts input without them.
 */
package com.yy.myuko.business.hotplug.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchReportRequestDto(
    val taskId: String,
    val eventType: Int,
    val deviceId: String,
    val baseVersion: String,
    val patchVersion: String? = null,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val fallbackDepth: Int? = null,
    val context: Map<String, String>? = null,
    val traceId: String? = null,
    val eventTime: Long? = null
)
