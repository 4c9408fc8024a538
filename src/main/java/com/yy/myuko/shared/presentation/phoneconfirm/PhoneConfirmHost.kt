/*
 * Shows phone-side confirmation dialogs for requests coming from a computer and sends the user's
 * answer back to a controller. PhoneConfirmHost creates one controller and passes its toast
 * messages to the app toaster. It runs the controller with PhoneConfirmControllers.active() only
 * once overlayCompleted is true, then renders the controller's dialog state. PhoneConfirmDialog
 * chooses an unlock dialog or a login dialog from the request type. Both dialogs list lines built
 * by phoneConfirmInfoLines, and the login dialog adds number choices. Each user action is launched
 * as a suspend call in the composition's coroutine scope.
 */
package com.yy.myuko.shared.presentation.phoneconfirm

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmFakeDeviceDebug
import com.yy.myuko.shared.data.phoneconfirm.api.sanitizePhoneConfirmDeviceName
import com.yy.myuko.shared.data.phoneconfirm.api.sanitizePhoneConfirmIpRegion
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmType
import com.yy.myuko.shared.presentation.screen.scan.formatPcScanCreatedAt
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlinx.coroutines.launch

@Composable
fun PhoneConfirmHost(overlayCompleted: Boolean) {
    // remember keeps one controller across recompositions, so state and the effects keyed on it
    // are not reset.
    val controller = remember { PhoneConfirmControllers.create() }
    val toaster = LocalToaster.current

    // Keyed only on controller, so changes to overlayCompleted do not restart toast collection.
    LaunchedEffect(controller) {
        controller.toasts.collect { message ->
            toaster.show(message)
        }
    }
    // Re-runs whenever overlayCompleted changes, and the previous run is cancelled if it is still
    // active; nothing runs while the flag is false.
    LaunchedEffect(controller, overlayCompleted) {
        if (overlayCompleted) {
            controller.run(PhoneConfirmControllers.active())
        }
    }

    val controllerState by controller.state.collectAsState()
    // The scope is tied to this composition, so pending accept, choose or reject calls are
    // cancelled when the host leaves it.
    val scope = rememberCoroutineScope()
    PhoneConfirmDialog(
        request = controllerState.dialog,
        onUnlockAccept = {
            scope.launch { controller.acceptUnlock() }
        },
        onChoice = { choice ->
            scope.launch { controller.chooseNumber(choice) }
        },
        onReject = {
            scope.launch { controller.rejectPhoneConfirm() }
        },
    )
}

@Composable
fun PhoneConfirmDialog(
    request: PhoneConfirmRequest?,
    onUnlockAccept: () -> Unit,
    onChoice: (Int) -> Unit,
    onReject: () -> Unit,
) {
    // Outside taps do not close the dialogs, and any onDismiss from AppDialog is treated as a
    // rejection.
    val properties = DialogProperties(dismissOnClickOutside = false)
    // A null request gives false here and in the login check, so both dialogs stay hidden.
    val isUnlock = request?.type == PhoneConfirmType.Unlock
    AppDialog(
        visible = isUnlock,
        title = "电脑请求解锁",
        confirmText = "看广告解锁",
        onConfirm = onUnlockAccept,
        dismissText = "拒绝",
        onDismissAction = onReject,
        onDismiss = onReject,
        properties = properties,
    ) {
        request?.let { PhoneConfirmInfoRows(it) }
    }
    // The login dialog's only button rejects, so approval happens only by tapping a number through
    // onChoice.
    AppDialog(
        visible = request?.type == PhoneConfirmType.Login,
        title = "确认登录电脑？",
        confirmText = "不是我，拒绝",
        onConfirm = onReject,
        onDismiss = onReject,
        properties = properties,
    ) {
        request?.let {
            PhoneConfirmInfoRows(it)
            DialogMessageText("请点击电脑上显示的数字")
            PhoneConfirmChoices(choices = it.choices, onChoice = onChoice)
        }
    }
}

@Composable
private fun PhoneConfirmInfoRows(
    request: PhoneConfirmRequest,
) {
    // Keyed on request, so the sanitized lines are rebuilt only when a different request arrives.
    val lines = remember(request) {
        phoneConfirmInfoLines(request)
    }
    lines.forEach { line ->
        DialogMessageText(line)
    }
}

/**
 * Builds up to three lines in this order: device, IP region, time. A line is dropped when its
 * sanitizer returns null or createdAtRaw is null. If fakeDeviceLine is non-null, for example "X",
 * both the device and IP lines are sanitized from "X" instead of the request's own fields.
 */
fun phoneConfirmInfoLines(
    request: PhoneConfirmRequest,
    fakeDeviceLine: String? = PhoneConfirmFakeDeviceDebug.current(),
): List<String> = buildList {
    // debug 模式下的覆盖值也走 sanitize
    sanitizePhoneConfirmDeviceName(fakeDeviceLine ?: request.deviceName)
        ?.let { add("设备：$it") }
    sanitizePhoneConfirmIpRegion(fakeDeviceLine ?: request.ipRegion)
        ?.let { add("IP 属地：$it") }
    request.createdAtRaw?.let { raw -> add("时间：${formatPcScanCreatedAt(raw)}") }
}

@Composable
private fun PhoneConfirmChoices(
    choices: List<Int>,
    onChoice: (Int) -> Unit,
) {
    // 用 Row + weight 让每个选项等宽，每个 cell 48dp 高
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each choice has weight 1f, so three choices each get (total width − 24dp) / 3, since two
        // 12dp gaps are taken out first.
        choices.forEach { choice ->
            val shape = RoundedCornerShape(8.dp)
            // Clipping comes before border and clickable, so the touch feedback stays inside the
            // rounded shape. The test tag includes the choice value, so equal values share one
            // tag.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(shape)
                    .border(1.dp, MyukoTheme.colorScheme.brandColorBorder, shape)
                    .clickable { onChoice(choice) }
                    .testTag("phone_confirm_choice_$choice"),
                contentAlignment = Alignment.Center,
            ) {
                SingleText(
                    text = choice.toString(),
                    color = MyukoTheme.colorScheme.brandColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
