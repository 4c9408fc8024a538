/*
 * Shows the confirmation dialog for changing the primary device, with the warning as its title and
 * no body. Both cancel paths call onCancel. Confirm is enabled only when confirmEnabled is true
 * and confirmBusy is false.
 */
package com.yy.myuko.shared.presentation.screen.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.shared.presentation.widget.AppDialog

/** 更换主设备确认弹窗。 */
@Composable
fun LoginDevicePrimaryChangeConfirmDialog(
    visible: Boolean,
    confirmEnabled: Boolean = true,
    confirmBusy: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppDialog(
        visible = visible,
        title = "更换主设备后，原主设备将降级为副设备",
        confirmText = "确定",
        onConfirm = onConfirm,
        dismissText = "取消",
        onDismissAction = onCancel,
        onDismiss = onCancel,
        confirmEnabled = confirmEnabled && !confirmBusy,
    )
}
