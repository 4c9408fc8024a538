/*
 * Shows the retry charge confirmation, and decides when a retry charges: unless the quota is known
 * to be unlimited.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Composable

import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.presentation.widget.ConfirmDialog

@Composable
internal fun DownloadRetryChargeConfirmDialog(
    visible: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    ConfirmDialog(
        visible = visible,
        message = "继续下载需要扣除 1 次下载次数，是否继续？",
        onDismiss = onCancel,
        onConfirm = onConfirm,
    )
}

/**
 * A null quota counts as charging, so null gives true.
 */
fun downloadRetryWillCharge(quota: DownloadQuota?): Boolean =
    quota == null || !quota.isUnlimited
