/*
 * Shows a warning dialog that the installed package is not official, visible whenever the
 * notifier's guide state is non-null. The overlay collects that state and creates an external-link
 * opener for the official-download source. It then passes visibility and callbacks to the
 * stateless dialog. Confirming goes through goOfficial, which opens the guide's URL and then
 * dismisses through the notifier.
 */
package com.yy.myuko.shared.presentation.security

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.shared.data.security.integrity.OfficialGuideNotifier
import com.yy.myuko.shared.domain.link.LinkSource
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText

/**
 * “当前非官方版本”的提示弹窗，由 [OfficialGuideNotifier] 驱动。
 *
 * - 「前往官方下载」→ 经外链打开器打开官方下载页，随后关闭弹窗；
 * - 「暂不」→ 直接关闭。
 */
class OfficialGuideOverlay(
    private val notifier: OfficialGuideNotifier,
) : OverlayProvider {

    override val deferWhileGated: Boolean get() = true

    @Composable
    override fun Content() {
        // Recomposes whenever the notifier's guide flow emits, and a null value hides the dialog.
        val guide by notifier.guide.collectAsState()
        // 以官方下载来源打开外链
        val opener = com.yy.myuko.shared.presentation.link.rememberExternalLinkOpener(LinkSource.OfficialDownload)
        // The confirm lambda captures the guide collected at this recomposition, so it opens the
        // latest emitted URL.
        OfficialGuideDialog(
            isVisible = guide != null,
            onGoOfficial = { goOfficial(guide, opener::open, notifier::dismiss) },
            onDismiss = notifier::dismiss,
        )
    }
}

/**
 * 非官方版本提示弹窗的纯 UI —— 由 [OfficialGuideOverlay] 传入可见状态与打开链接/关闭动作。
 */
@Composable
fun OfficialGuideDialog(
    isVisible: Boolean,
    onGoOfficial: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppDialog(
        visible = isVisible,
        title = "检测到非官方版本",
        confirmText = "前往官方下载",
        onConfirm = onGoOfficial,
        onDismiss = onDismiss,
        dismissText = "暂不",
    ) {
        DialogMessageText("当前安装包不是官方版本，可能存在安全风险，建议前往官方渠道下载安装。")
    }
}

/**
 * Because of lazy, the logger is looked up only when the first warning is written.
 */
private val officialGuideLog by lazy { logger("OfficialGuide") }

/** 「前往官方下载」动作：确有跳转地址则经 [openLink] 打开，失败记 warn；**无论成败都关弹窗**。 */
internal fun goOfficial(
    guide: com.yy.myuko.shared.data.security.integrity.OfficialGuide?,
    openLink: (String) -> Boolean,
    dismiss: () -> Unit,
) {
    // A null guide skips openLink entirely and logs nothing, while a false return from openLink
    // counts as a failed open.
    if (guide != null && !openLink(guide.officialUrl)) {
        officialGuideLog.w { "打开官方下载地址失败" }
    }
    // Runs after both success and failure, so a failed open never leaves the dialog showing.
    dismiss()
}
