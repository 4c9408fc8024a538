package com.yy.myuko.shared.domain.report

/**
 * 举报提交结果。
 *
 * - [isReportSucceeded]：[success] 且 [reportStatus] == "success"。
 * - [isBlockSucceeded]：[blockStatus] == "success" 且 [blockedUserId] 非空。
 * - [outcome]：由举报结果与 [isSuccessDeclared] 派生的观察态。
 */
data class ContentReportResult(
    val success: Boolean,
    val reportStatus: String,
    val blockStatus: String,
    /** 屏蔽失败原因。 */
    val blockFailReason: String = "",
    val blockedUserId: String = "",
    val targetType: String = "",
    val targetId: String = "",
    val targetAuthorId: String = "",
    /** 服务端是否宣称了举报结果。 */
    val isSuccessDeclared: Boolean = true,
) {
    /** 屏蔽子结果是否真正达成。 */
    val isBlockSucceeded: Boolean get() = blockStatus == "success" && blockedUserId.isNotBlank()

    /** 举报是否成功：仅 [success] == true 且 [reportStatus] == "success"。 */
    val isReportSucceeded: Boolean get() = success && reportStatus == "success"

    /**
     * 派生观察态：
     * - [isReportSucceeded] → [ContentReportOutcome.Succeeded]；
     * - 未宣称（[isSuccessDeclared] == false）且 [reportStatus] == "success" → [ContentReportOutcome.Unconfirmed]；
     * - 其余 → [ContentReportOutcome.Declined]。
     */
    val outcome: ContentReportOutcome
        get() = when {
            // Checked first, so Unconfirmed covers only results that did not fully succeed.
            isReportSucceeded -> ContentReportOutcome.Succeeded
            // For example, success=false with reportStatus="success" gives Unconfirmed when the
            // result was undeclared, and Declined when it was declared.
            !isSuccessDeclared && reportStatus == "success" ->
                ContentReportOutcome.Unconfirmed
            else -> ContentReportOutcome.Declined
        }
}
