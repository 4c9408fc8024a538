package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason

/**
 * 弹幕举报面板状态 — Compose 友好的 immutable data class。
 */
data class DanmakuReportUiState(
    val danmakuId: String? = null,
    val danmakuText: String = "",
    val reason: ReportReason? = null,
    val detail: String = "",
    /**
     * 举报成功提交后，是否一并把该用户加入黑名单。
     */
    val blockUser: Boolean = false,
    /**
     * 该弹幕是否允许展示「加入黑名单」开关。
     */
    val canBlock: Boolean = false,
    val isSubmitting: Boolean = false,
    /**
     * 本次提交绑定的登录态。
     */
    val submissionAccountSession: AccountSessionSnapshot? = null,
    /**
     * 本次提交绑定的播放锚点。
     */
    val playbackAnchor: DanmakuReportPlaybackAnchor? = null,
) {
    /** 面板可见 ⇔ 当前持有 [danmakuId]。 */
    val isVisible: Boolean get() = danmakuId != null

    /** 弹幕文本属于举报上下文，toString 保持脱敏，避免误打印链路暴露内容。 */
    override fun toString(): String =
        "DanmakuReportUiState(danmakuId=$danmakuId, danmakuText=<redacted>, reason=$reason, " +
            "detail=<redacted>, detailLength=${detail.length}, blockUser=$blockUser, " +
            "canBlock=$canBlock, isSubmitting=$isSubmitting)"
}

/** The panel closed: nothing held, so [DanmakuReportUiState.isVisible] turns false. */
fun DanmakuReportUiState.dismiss(): DanmakuReportUiState = DanmakuReportUiState()

/**
 * True when a submission result for [danmakuId] under [accountSession] belongs to this panel: it is
 * still open on that danmaku and submitting in that session.
 */
fun DanmakuReportUiState.acceptsSubmissionResult(
    danmakuId: String,
    accountSession: AccountSessionSnapshot,
): Boolean = isSubmitting && this.danmakuId == danmakuId && submissionAccountSession == accountSession

/** The submission ended and the panel stays open: it leaves the submitting phase and its session. */
fun DanmakuReportUiState.finishSubmission(): DanmakuReportUiState =
    copy(isSubmitting = false, submissionAccountSession = null)
