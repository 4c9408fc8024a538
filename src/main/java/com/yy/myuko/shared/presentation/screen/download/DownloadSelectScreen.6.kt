/*
 * Maps the download-selection screen's user gestures to `DownloadSelectAction` values and draws
 * the top-bar toggle and each episode's download-status badge. Every private helper only forwards
 * one action, or a fixed sequence of actions, to `onAction`, so all state changes happen in
 * whatever handles those actions. The composables only read `DownloadSelectState` or
 * `EpisodeDownloadStatus` and never change them. `isSubmittingDownload` gates both back navigation
 * and the multi-select toggle, so neither can send an action while a submission is in progress.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.component.exchange.VipUnlockTopupPurchase
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check
import com.yy.myuko.shared.presentation.res.icon.CloseCircle
import com.yy.myuko.shared.presentation.res.icon.Download3
import com.yy.myuko.shared.presentation.res.icon.Pause1
import com.yy.myuko.shared.presentation.res.icon.Warning
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * While a download is being submitted, the back request is dropped without any feedback, and
 * nothing is queued for later.
 */
private fun navigateBack(state: DownloadSelectState, onAction: (DownloadSelectAction) -> Unit) {
    // 提交下载期间不允许返回。
    if (!state.isSubmittingDownload) {
        onAction(DownloadSelectAction.NavigateBack)
    }
}

/**
 * Draws the multi-select toggle text for the top bar; its disabled look comes from the state
 * alone, not from an `enabled` flag.
 */
@Composable
private fun DownloadSelectTopBarAction(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
) {
    // While episodes are loading or the list is empty, nothing is composed, so the toggle takes up
    // no space.
    if (!state.isLoading && state.displayEpisodes.isNotEmpty()) {
        // The label shows the action a tap will take: while multi-select is on it reads as cancel,
        // and otherwise it offers multi-select.
        val text = if (state.isMultiSelect) "取消" else "多选"
        val color = if (state.isSubmittingDownload) {
            MyukoTheme.colorScheme.textAndIconColorDisabled
        } else {
            MyukoTheme.colorScheme.brandColor
        }
        // While submitting, a bare `Modifier` replaces `clickable`, so the text cannot be tapped;
        // together with the greyed colour, this makes it look and act disabled.
        val clickModifier = if (state.isSubmittingDownload) {
            Modifier
        } else {
            // With `interactionSource` set to null and the focus-ring-only indication, a tap shows
            // no ripple, and only keyboard or D-pad focus is drawn.
            Modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = { toggleMultiSelect(onAction) },
            )
        }
        SingleText(
            text = text,
            modifier = Modifier.then(clickModifier).padding(
                horizontal = MyukoTheme.paddings.small,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
            color = color,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

private fun toggleMultiSelect(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ToggleMultiSelect)
}

private fun retryEpisodeLoad(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.RetryEpisodeLoad)
}

private fun togglePlaySourcePanel(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.TogglePlaySourcePanel)
}

private fun dismissQualitySheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissQualitySheet)
}

private fun confirmQualityInSheet(onAction: (DownloadSelectAction) -> Unit, quality: VideoQuality) {
    onAction(DownloadSelectAction.ConfirmQualityInSheet(quality))
}

private fun retryQualityLoad(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.RetryQualityLoad)
}

private fun dismissLoginRequiredSheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissLoginRequiredSheet)
}

private fun goToLogin(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.GoToLogin)
}

private fun dismissIncompleteRedownload(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissIncompleteRedownload)
}

private fun confirmIncompleteRedownload(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ConfirmIncompleteRedownload)
}

private fun dismissFailedRetryCharge(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissFailedRetryCharge)
}

private fun confirmFailedRetryCharge(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ConfirmFailedRetryCharge)
}

private fun selectPlaySource(onAction: (DownloadSelectAction) -> Unit, source: String) {
    onAction(DownloadSelectAction.SelectPlaySource(source))
}

/**
 * `onDismissed` runs right after the dismiss action is sent, on the same call, whatever the
 * handler did with that action.
 */
private fun dismissQuotaExhaustedAndRun(
    onAction: (DownloadSelectAction) -> Unit,
    onDismissed: () -> Unit,
) {
    // 关闭面板后执行回调。
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
    onDismissed()
}

private fun dismissQuotaExhaustedSheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
}

private fun watchAdForPrivilege(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.WatchAdForPrivilege)
}

private fun privilegeGranted(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.PrivilegeGranted)
}

/**
 * The sheet-dismiss action is always sent before the navigation action, so the handler sees the
 * sheet close before the move to the welfare page.
 */
private fun dismissQuotaAndNavigateToWelfare(onAction: (DownloadSelectAction) -> Unit) {
    // 关闭面板后跳转到福利页。
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
    onAction(DownloadSelectAction.NavigateToWelfare)
}

/**
 * If `purchase` is null, or if it gives no buy callback, the tap does nothing.
 */
private fun buyBenefitSku(purchase: VipUnlockTopupPurchase?, sku: BenefitSku) {
    purchase?.onBuySku?.invoke(sku)
}

/**
 * Draws a 14dp badge for one episode; the only exceptions are `Incomplete`, which uses a smaller
 * 12dp icon plus a text label, and `None`, which draws nothing. The `when` covers every status, so
 * adding a new status means adding a branch here.
 */
@Composable
private fun DownloadStatusIndicator(
    status: EpisodeDownloadStatus,
    modifier: Modifier = Modifier,
    noSource: Boolean = false,
) {
    // 当前播放源无可用来源时优先展示，不再展示下载状态。
    if (noSource) {
        // This uses the same icon as `Failed`, but with the disabled tint, so that "no source" can
        // be told apart from a failed download.
        Icon(
            imageVector = AppIcons.closeCircle,
            contentDescription = "当前播放源无可用来源",
            modifier = modifier.size(14.dp),
            tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
        )
        // The early return means the episode's real download status is never shown while
        // `noSource` is true.
        return
    }
    when (status) {
        // Nothing is composed here, so the caller's `modifier` goes unused and no space is kept
        // for a badge.
        EpisodeDownloadStatus.None -> Unit // 未下载不展示状态
        EpisodeDownloadStatus.Downloaded -> {
            Icon(
                imageVector = AppIcons.check,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.brandColor,
            )
        }
        EpisodeDownloadStatus.Incomplete -> {
            val color = MyukoTheme.colorScheme.warningColor
            // The caller's `modifier` goes on the `Row` rather than the icon, so its size or
            // padding applies to the icon and label together.
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = AppIcons.warning,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = color,
                )
                SingleText(
                    text = "部分缺失",
                    color = color,
                    style = MyukoTheme.typography.labelSmall,
                )
            }
        }
        EpisodeDownloadStatus.Waiting -> {
            Icon(
                imageVector = AppIcons.Download3,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.brandColor,
            )
        }
        EpisodeDownloadStatus.Paused -> {
            Icon(
                imageVector = AppIcons.Pause1,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.warningColor,
            )
        }
        is EpisodeDownloadStatus.Downloading -> {
            val progressColor = MyukoTheme.colorScheme.brandColor
            // `progress` is a lambda, so `downloadStatusProgress(status)` is read when the
            // indicator draws rather than during composition.
            CircularProgressIndicator(
                progress = { downloadStatusProgress(status) },
                modifier = modifier.size(14.dp),
                color = progressColor,
                strokeWidth = 1.5.dp,
                trackColor = progressColor.copy(alpha = 0.2f),
            )
        }
        is EpisodeDownloadStatus.Failed -> {
            // A failed episode keeps the close icon in the error colour; this badge offers no
            // retry, since retry-charge choices go through the separate dismiss and confirm
            // actions above.
            Icon(
                imageVector = AppIcons.closeCircle,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.errorColor,
            )
        }
    }
}
