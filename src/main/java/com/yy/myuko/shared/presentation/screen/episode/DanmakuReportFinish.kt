/*
 * Turns the end of a danmaku report submission into a DanmakuReportFinish: a kind, a user-facing
 * message, and whether the report panel closes. resolveDanmakuReportFinish reads a parsed
 * ContentReportResult when one is given and otherwise falls back to the DanmakuError. A server's
 * rejection text reaches the user only after passing asDisplayableServerMessage. The resulting
 * finish is then handled by describeDanmakuReportFinishForLog for a log line and by
 * showDanmakuReportFinishTip to display the message. Both work only from their parameters and
 * share no state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.business.base.error.isTechnicalHttpText
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.report.ContentReportOutcome
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.report.contentReportSuccessMessage
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController

/**
 * 弹幕举报发送结束后的 UI 收敛结果。
 *
 * 成功句复用 [contentReportSuccessMessage]；失败句基于后端原话但必须通过公共显示边界，
 * 否则走本功能的兜底文案。响应无法读取时统一按 [DanmakuReportFinishKind.Unconfirmed] 处理。
 */
internal data class DanmakuReportFinish(
    val kind: DanmakuReportFinishKind,
    val message: String,
    val dismissPanel: Boolean,
)

/**
 * Used both for the Unconfirmed outcome and for an unreadable response, so the two cases produce
 * the same kind and text and keep the panel open.
 */
private val UNCONFIRMED_FINISH = DanmakuReportFinish(
    kind = DanmakuReportFinishKind.Unconfirmed,
    message = "举报没有提交成功，请稍后再试",
    dismissPanel = false,
)

/**
 * 仅放行长度不超过 40、非技术字串且含中文汉字的后端 message；否则返回 null。
 */
internal fun String.asDisplayableServerMessage(): String? {
    /**
     * The trimmed text is what gets measured and returned, so "  请勿重复举报 " comes back as "请勿重复举报".
     */
    val text = trim()
    /**
     * The checks run in order and short-circuit, so blank input returns null before the other
     * tests. A 41-character sentence is rejected by length. An all-Latin message such as
     * "forbidden" fails the last test because none of its characters lies in U+4E00 through
     * U+9FFF.
     */
    if (text.isEmpty() ||
        text.length > 40 ||
        text.isTechnicalHttpText() ||
        text.none { character -> character in '\u4E00' until '\uA000' }
    ) {
        // Null makes resolveDanmakuReportFinish use its fallback text and keep the panel open.
        return null
    }
    return text
}

/**
 * 生成举报结果的日志描述：结果种类、弹幕 ID、结果字段与错误信息。
 */
internal fun describeDanmakuReportFinishForLog(
    danmakuId: String,
    finish: DanmakuReportFinish,
    e: DanmakuError?,
    result: ContentReportResult?,
): String = buildString {
    append("弹幕举报结果 kind=")
    append(finish.kind.logTag)
    append(" danmakuId=")
    append(danmakuId)
    append(" dismissPanel=")
    append(finish.dismissPanel)

    // Result fields appear only when a result was parsed; on a pure error path this block adds
    // nothing.
    result?.let {
        append(" success=")
        append(it.success)
        append(" successDeclared=")
        append(it.isSuccessDeclared)
        append(" reportStatus=")
        append(it.reportStatus)
        append(" blockStatus=")
        append(it.blockStatus)
    }

    // For ReportRejected the log keeps the server code and the raw message, even when that message
    // was filtered out of the UI. Other errors log their class simple name and message, and a null
    // error adds nothing.
    when (e) {
        is DanmakuError.ReportRejected -> {
            append(" code=")
            append(e.code)
            append(" msg=")
            append(e.serverMessage)
        }
        null -> Unit
        else -> {
            append(" error=")
            append(e::class.simpleName)
            append(" detail=")
            append(e.message)
        }
    }
}

/**
 * 把域层（[DanmakuError]）/ 结果解释层（[ContentReportResult]）的结果翻译为固定文案 + 行为。
 *
 * 有 [result] 时按 [ContentReportOutcome] 分支；否则按错误类型处理：
 * - [DanmakuError.ReportRejected] → 可显示的后端 message，并 [DanmakuReportFinish.dismissPanel]=true；
 *   无可显示 message 时使用「举报没有提交成功，请稍后再试」且不关闭。
 * - [DanmakuError.ReportResponseUnreadable] → [DanmakuReportFinishKind.Unconfirmed]，panel 保持打开。
 * - 其它错误 → 对应固定文案，panel 保持打开。
 */
internal fun resolveDanmakuReportFinish(
    e: DanmakuError?,
    result: ContentReportResult?,
    blockRequested: Boolean,
): DanmakuReportFinish {
    // Whenever a result is present it wins, and e is not looked at at all.
    if (result != null) return when (result.outcome) {
        // The success text varies with whether blocking was requested and whether the result
        // reports the block as succeeded.
        ContentReportOutcome.Succeeded -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.Succeeded,
            message = contentReportSuccessMessage(blockRequested, result.isBlockSucceeded),
            dismissPanel = true,
        )
        ContentReportOutcome.Unconfirmed -> UNCONFIRMED_FINISH
        // Differs from the unconfirmed finish only in kind: the text is the same and the panel
        // also stays open.
        ContentReportOutcome.Declined -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.BodyDeclined,
            message = "举报没有提交成功，请稍后再试",
            dismissPanel = false,
        )
    }
    return when (e) {
        is DanmakuError.ReportRejected -> {
            val hint = e.serverMessage.asDisplayableServerMessage()
            // dismissPanel follows the hint. A displayable server message is shown and closes the
            // panel. A message that is too long, technical, or without Chinese characters gives
            // the fallback text and leaves the panel open.
            DanmakuReportFinish(
                kind = DanmakuReportFinishKind.ServerRejected,
                message = hint ?: "举报没有提交成功，请稍后再试",
                dismissPanel = hint != null,
            )
        }
        // Makes an unreadable response indistinguishable in the UI from a result whose outcome is
        // Unconfirmed.
        DanmakuError.ReportResponseUnreadable -> UNCONFIRMED_FINISH
        is DanmakuError.ReportNetworkUnavailable -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.Network,
            message = "网络不太好，请稍后再试",
            dismissPanel = false,
        )
        DanmakuError.UserNotLoggedIn -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.AuthExpired,
            message = "登录已失效，请重新登录后再举报",
            dismissPanel = false,
        )
        is DanmakuError.RateLimited -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.RateLimited,
            message = "操作太频繁，请稍后再试",
            dismissPanel = false,
        )
        else -> DanmakuReportFinish(
            kind = DanmakuReportFinishKind.Other,
            message = "举报没有提交成功，请稍后再试",
            dismissPanel = false,
        )
    }
}

/** Shows [finish]'s message: inside the player while it fills the screen, else as a page toast. */
internal fun showDanmakuReportFinishTip(
    finish: DanmakuReportFinish,
    screenMode: ScreenMode,
    playerTips: PlayerTipController,
    toaster: Toaster,
) {
    // Only the full-screen mode routes to the in-player tip; every other mode uses the toast.
    if (screenMode.isFull) playerTips.show(finish.message) else toaster.show(finish.message)
}
