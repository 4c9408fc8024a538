/*
 * Carries the server's answer to a content report and maps it field by field to
 * ContentReportResult.
 */
package com.yy.myuko.shared.data.report.model

import com.yy.myuko.shared.domain.report.ContentReportResult
import kotlinx.serialization.Serializable

/** Answer to a content report (comment, review, danmaku); a missing `success` means the server declared no result. */
@Serializable
data class ContentReportApiData(
    val success: Boolean? = null,
    val reportStatus: String = "",
    val blockStatus: String = "",
    val blockFailReason: String = "",
    val blockedUserId: String = "",
    val targetType: String = "",
    val targetId: String = "",
    val targetAuthorId: String = "",
)

/**
 * success is split into two flags. True gives success and declared, false gives declared without
 * success, and absent gives neither, so callers can tell a refusal from silence.
 */
fun ContentReportApiData.toDomain(): ContentReportResult = ContentReportResult(
    success = success == true,
    reportStatus = reportStatus,
    blockStatus = blockStatus,
    blockFailReason = blockFailReason,
    blockedUserId = blockedUserId,
    targetType = targetType,
    targetId = targetId,
    targetAuthorId = targetAuthorId,
    isSuccessDeclared = success != null,
)
