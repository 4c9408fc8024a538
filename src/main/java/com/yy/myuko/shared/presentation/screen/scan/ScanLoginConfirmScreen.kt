/*
 * Shows the phone-side confirmation for a scanned PC code, with labels chosen by scene and the
 * PC's card built from PcScanLoginInfo. The page renders ScanLoginConfirmViewModel state, and its
 * buttons, back presses and dialogs call the model. Navigation happens only through the model's
 * side effects. ExitToMe is shared by confirm and reject, so a local flag set in each button's
 * click, just before the model call, decides which caller callback runs.
 */
package com.yy.myuko.shared.presentation.screen.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import com.yy.myuko.shared.domain.pcscan.model.PcScanSceneDetails
import com.yy.myuko.shared.presentation.navigation.DeviceManageRouter
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.UniversalButton
import com.yy.myuko.shared.presentation.widget.UserAvatar

/** The confirm page's labels for [scene]. */
internal fun scanConfirmTexts(scene: PcScanScene): ScanConfirmTexts = when (scene) {
    // The when has no else branch, so a new PcScanScene value fails to compile until it gets
    // labels here; only Login uses a scene-specific cancel label, the others share one.
    PcScanScene.Login -> ScanConfirmTexts("扫码登录", "确认登录电脑端？", "确认登录", "取消登录", "登录账号")
    PcScanScene.Unlock -> ScanConfirmTexts("扫码解锁", "确认为电脑端解锁？", "确认解锁", "取消", "当前账号")
    PcScanScene.AdUnlock -> ScanConfirmTexts("扫码领奖励", "看广告为电脑端领取奖励", "看广告领取", "取消", "当前账号")
    PcScanScene.CoinExchange -> ScanConfirmTexts("扫码兑换", "确认用金币为电脑端兑换？", "确认兑换", "取消", "当前账号")
}

/**
 * The phone's confirmation of a scanned PC code: the PC's card and the account, confirm and
 * cancel. [onConfirm] and [onReject] leave the scan flow after a confirm or a reject went through;
 * [onDismiss] goes back to the scanner.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ScanLoginConfirmScreen(
    scanCode: String,
    pcInfo: PcScanLoginInfo,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
    onDismiss: () -> Unit,
    model: ScanLoginConfirmViewModel = viewModel { ScanViewModels.loginConfirm(scanCode, pcInfo.createdAt, pcInfo.scene) },
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // page shows the last state it got until it comes back.
    val ui by model.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    val navigator = LocalNavigator.current
    // Which button sent the call whose success leaves the page.
    var rejecting by remember { mutableStateOf(false) }

    model.collectSideEffects { effect ->
        when (effect) {
            is ScanLoginConfirmEffect.ShowToast -> toaster.show(effect.message)
            // Both outcomes end in ExitToMe; the rejecting flag written by the clicked button
            // picks onReject or onConfirm.
            ScanLoginConfirmEffect.ExitToMe -> if (rejecting) onReject() else onConfirm()
            ScanLoginConfirmEffect.BackToScan -> onDismiss()
            // Opening device management pushes a route on top and does not leave the confirm page.
            ScanLoginConfirmEffect.OpenDeviceManage -> navigator.navigate(DeviceManageRouter)
        }
    }
    // System back and the nav bar's back both go to model.onBack, so the model alone decides what
    // back does.
    BackHandler(onBack = model::onBack)

    val texts = scanConfirmTexts(pcInfo.scene)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NavBar(title = texts.title, onBack = model::onBack)
        Spacer(modifier = Modifier.height(48.dp))
        Text(
            text = texts.headline,
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge).testTag("scan-confirm-headline"),
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.colossal),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        ) {
            // Only non-blank fields and the scene's known details become lines, so the card can be
            // empty.
            scanConfirmInfoLines(pcInfo).forEach { line ->
                Text(text = line, style = MyukoTheme.typography.bodyMedium, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
            }
            // The account row is left out entirely while the model has no account.
            ui.account?.let { account ->
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = texts.accountRow, style = MyukoTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.width(MyukoTheme.paddings.large))
                    UserAvatar(avatarUrl = account.avatarUrl, size = 24)
                    Spacer(modifier = Modifier.width(MyukoTheme.paddings.small))
                    Text(text = account.nickname, style = MyukoTheme.typography.bodyMedium)
                }
            }
            // Shown together with the disabled confirm button below, so the user sees why
            // confirming is not possible.
            if (ui.expired) {
                Text(text = "二维码已过期，请在电脑端刷新后重新扫码", style = MyukoTheme.typography.bodySmall, color = MyukoTheme.colorScheme.errorColor)
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.colossal),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // Confirm needs an unexpired code and no call in flight. Both buttons are disabled
            // while either call runs, so the rejecting flag cannot change before that call's
            // effect arrives.
            UniversalButton(
                onClick = { rejecting = false; model.onConfirmClick() },
                modifier = Modifier.fillMaxWidth().testTag("scan-confirm"),
                text = texts.confirm,
                enabled = !ui.expired && ui.submitting == null,
                isLoading = ui.submitting == ScanLoginSubmit.Confirm,
            )
            // Cancel stays enabled on an expired code, so the user can still leave by rejecting.
            UniversalButton(
                onClick = { rejecting = true; model.onCancelClick() },
                modifier = Modifier.fillMaxWidth().testTag("scan-cancel"),
                text = texts.cancel,
                enabled = ui.submitting == null,
                isLoading = ui.submitting == ScanLoginSubmit.Reject,
            )
        }
    }

    // Read once into a local val so every dialog below checks the same snapshot and the as? casts
    // work on it.
    val dialog = ui.dialog
    // Each dialog's visible flag matches a different dialog kind, so at most one shows at a time;
    // here both buttons only dismiss.
    AppDialog(
        visible = dialog == ScanLoginConfirmDialog.Expired,
        title = "二维码已失效",
        confirmText = "知道了",
        onConfirm = model::onDialogDismiss,
        onDismiss = model::onDialogDismiss,
        content = confirmRefreshQrCodeMessage,
    )
    // Retry goes to the model's onDialogRetry; cancel and outside dismissal both go to
    // onDialogDismiss.
    AppDialog(
        visible = dialog is ScanLoginConfirmDialog.NetworkFailure,
        title = "网络连接失败",
        confirmText = "重试",
        onConfirm = model::onDialogRetry,
        onDismiss = model::onDialogDismiss,
        dismissText = "取消",
        content = confirmNetworkErrorMessage,
    )
    // The body text comes from the DeviceLimit value; the confirm button leads to device
    // management through the OpenDeviceManage effect.
    AppDialog(
        visible = dialog is ScanLoginConfirmDialog.DeviceLimit,
        title = "登录设备已达上限",
        confirmText = "管理设备",
        onConfirm = model::onDeviceManageClick,
        onDismiss = model::onDialogDismiss,
        dismissText = "取消",
    ) {
        (dialog as? ScanLoginConfirmDialog.DeviceLimit)?.let { DialogMessageText(it.message) }
    }
    // The title and body both come from the AccountBlocked value; while another dialog or none is
    // active the cast is null and the title falls back to empty.
    AppDialog(
        visible = dialog is ScanLoginConfirmDialog.AccountBlocked,
        title = (dialog as? ScanLoginConfirmDialog.AccountBlocked)?.title.orEmpty(),
        confirmText = "知道了",
        onConfirm = model::onDialogDismiss,
        onDismiss = model::onDialogDismiss,
    ) {
        (dialog as? ScanLoginConfirmDialog.AccountBlocked)?.let { DialogMessageText(it.message) }
    }
}

/** The PC's card: device, platform, region and time, then what the scene is for. */
internal fun scanConfirmInfoLines(info: PcScanLoginInfo): List<String> = buildList {
    // Missing or blank fields add no line, so the list has only what the server sent.
    info.pcDeviceName?.takeIf { it.isNotBlank() }?.let { add("设备：$it") }
    info.platform?.takeIf { it.isNotBlank() }?.let { add("平台：$it") }
    info.ipRegion?.takeIf { it.isNotBlank() }?.let { add("IP 属地：$it") }
    // A ten-digit value such as 1700000000 is read as epoch seconds and a thirteen-digit one as
    // milliseconds, shown in the device's zone; unreadable text is shown as written.
    info.createdAt?.takeIf { it.isNotBlank() }?.let { add("时间：${formatPcScanCreatedAt(it)}") }
    when (val details = info.details) {
        is PcScanSceneDetails.Unlock -> {
            // The episode suffix is added only next to a title; an episode number without a title
            // adds no line.
            details.videoTitle?.let { add("剧集：$it${details.episodeNo?.let { ep -> " 第${ep}集" }.orEmpty()}") }
            // Seconds are parsed as a Long and divided by 60 with integer division: 90 gives 1
            // minute, 59 gives 0. Text that is not a number adds nothing.
            details.unlockDurationSec?.toLongOrNull()?.let { add("解锁时长：${it / 60} 分钟") }
        }
        is PcScanSceneDetails.AdReward -> {
            details.amount?.let { add("奖励：$it") }
            details.creditBalance?.let { add("当前余额：$it") }
        }
        is PcScanSceneDetails.CoinExchange -> {
            // The day count, when present, is appended to the level name; without a level name
            // neither appears.
            details.vipLevelName?.let { add("兑换：$it${details.vipDays?.let { d -> " ${d}天" }.orEmpty()}") }
            details.coinPrice?.let { add("所需金币：$it") }
            details.coinBalance?.let { add("金币余额：$it") }
        }
        // A scan without scene details yields only the common lines above.
        null -> Unit
    }
}
