/*
 * Models one patch event report in typed form. It uses PatchReportEventType and ErrorCode where
 * PatchReportRequestDto holds a plain Int and String.
 */
package com.yy.myuko.business.hotplug.model

import com.yy.myuko.business.hotplug.error.ErrorCode

/**
 * Only the first four fields are required; the rest default to null.
 */
data class PatchReportRequest(
    val taskId: String,
    val eventType: PatchReportEventType,
    val deviceId: String,
    val baseVersion: String,
    val patchVersion: String? = null,
    val errorCode: ErrorCode? = null,
    val errorMsg: String? = null,
    val fallbackDepth: Int? = null,
    val context: Map<String, String>? = null,
    val traceId: String? = null,
    val eventTime: Long? = null
)
