/*
 * Shows the account's login devices and drives every dialog for changing the primary device,
 * verifying by email, binding an email and taking a device offline. DeviceManageScreen collects
 * the view model's state, turns side effects into toasts or a pending delete target, and tells the
 * model when the app comes back to the foreground. It passes everything to the stateless
 * DeviceManageContent. That function picks one of four bodies (loading, error, device list or
 * guide) and overlays four dialogs. Each dialog's visibility comes from a state flag, except the
 * delete confirmation, which is held only in the screen's local deleteTarget.
 */
package com.yy.myuko.shared.presentation.screen.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.device.model.LoginDevice
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.crown
import com.yy.myuko.shared.presentation.res.icon.Equipment
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailDialog
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/**
 * Entry point: all user intent goes to the model through dispatchAction, except the delete
 * confirmation, which is kept here in composition.
 */
@Composable
public fun DeviceManageScreen(
    onBack: () -> Unit,
    model: DeviceManageViewModel = viewModel { DeviceManageViewModel() },
) {
    // Collection follows the lifecycle, so state updates are only taken while the lifecycle is at
    // least started.
    val state by model.state.collectAsStateWithLifecycle()
    // Read once per composition so the side-effect handler below can show toasts without reaching
    // into composition itself.
    val toaster = LocalToaster.current
    // 待确认删除的设备
    var deleteTarget by remember { mutableStateOf<LoginDevice?>(null) }

    // Only toast and delete-confirm effects are handled here; any other effect type is dropped.
    // Setting deleteTarget is what opens the ConfirmDialog, because its visibility is deleteTarget
    // != null.
    model.collectSideEffects { effect ->
        when (effect) {
            is DeviceManageEffect.ShowMessage -> toaster.show(effect.message)
            is DeviceManageEffect.ShowDeleteConfirm -> deleteTarget = effect.device
            else -> Unit
        }
    }

    // 切回前台时通知 ViewModel；跳过首次 ON_START。
    DisposableEffect(model) {
        // The observer is keyed on model, so a new model instance removes the old observer and
        // registers a fresh one with its own flag.
        val lifecycle = platformLifecycleOwner.lifecycle
        // Lifecycle replays ON_START to an observer added while the owner is already started.
        // Without this flag, that replay would dispatch AppForeground on first display. Trace:
        // replayed ON_START is ignored; ON_STOP sets true; the next ON_START dispatches once and
        // resets to false.
        var hasPaused = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> hasPaused = true
                Lifecycle.Event.ON_START -> if (hasPaused) {
                    hasPaused = false
                    model.dispatchAction(DeviceManageAction.AppForeground)
                }
                else -> Unit
            }
        }
        // Registered only after the observer is built, so the first event it sees is the replay
        // described above.
        lifecycle.addObserver(observer)
        // Removing on dispose stops foreground events from reaching a model after this screen
        // leaves composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // In onConfirmDelete, the target is read before it is cleared. Clearing first would make the
    // let block skip and no ConfirmDelete would be sent. The dialog closes either way.
    DeviceManageContent(
        state = state,
        deleteTarget = deleteTarget,
        onAction = model::dispatchAction,
        onBack = onBack,
        onDismissDelete = { deleteTarget = null },
        onConfirmDelete = {
            deleteTarget?.let { model.dispatchAction(DeviceManageAction.ConfirmDelete(it)) }
            deleteTarget = null
        },
    )
}

/**
 * Holds no state of its own besides the text field. Every event leaves through onAction or the two
 * delete callbacks, so the caller decides what confirming or dismissing a delete means.
 */
@Composable
internal fun DeviceManageContent(
    state: DeviceManageState,
    deleteTarget: LoginDevice?,
    onAction: (DeviceManageAction) -> Unit,
    onBack: () -> Unit,
    onDismissDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    // 主设备验证码输入框
    val codeState = rememberTextFieldState(initialText = state.primaryVerifyCode)
    // Reports code edits as PrimaryVerifyCodeChanged. The confirm button below is enabled from
    // state.primaryVerifyCode, not from the field, so confirming depends on this reporting
    // reaching the model.
    com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect(
        state = codeState,
        text = state.primaryVerifyCode,
        onSyncToModel = { code -> onAction(DeviceManageAction.PrimaryVerifyCodeChanged(code)) },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage)
    ) {
        NavBar(
            title = "登录设备管理",
            onBack = onBack,
        )

        // The loading branch uses the value returned here rather than state.isLoading directly.
        val showLoading = rememberPageLoadingShown(state.isLoading)
        // Branch order sets precedence: loading wins over failure, and failure wins over both
        // content views. A failed load with loading still shown displays the indicator, not the
        // error.
        when {
            showLoading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                PageLoadingIndicator()
            }

            state.isLoadFailed -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Retry only dispatches Refresh. Leaving this branch depends on the model clearing
                // isLoadFailed.
                StatusPlaceholder(
                    state = StatusState.Error(onRetry = { onAction(DeviceManageAction.Refresh) }, message = state.loadError),
                )
            }

            // Any state that is not a primary view, including one with no currentDevice, falls
            // through to the guide.
            state.isPrimaryView -> DeviceListView(state, onAction)
            else -> GuideView(
                enabled = !state.isOperating && state.sendCodeUiState !is SendCodeUiState.Sending && !state.isVerifyingPrimary,
                onSetPrimary = { state.currentDevice?.let { onAction(DeviceManageAction.RequestSetPrimary(it)) } },
            )
        }
    }

    // While isOperating is true, the dialog can't be dismissed and shows as busy, so a change in
    // flight can't be cancelled from the UI.
    LoginDevicePrimaryChangeConfirmDialog(
        visible = state.showChangePrimaryConfirm,
        confirmEnabled = !state.isOperating,
        confirmBusy = state.isOperating,
        onCancel = { onAction(DeviceManageAction.CancelChangePrimary) },
        onConfirm = { onAction(DeviceManageAction.ConfirmChangePrimary) },
    )

    // The send button works only in Ready states, so Sending and Cooldown block repeat sends. The
    // confirm button needs exactly six characters and no verification running: "12345" stays
    // disabled, "123456" enables it.
    LoginDeviceEmailVerifyDialog(
        visible = state.showPrimaryVerifyDialog,
        emailMask = state.primaryEmailMask,
        captchaState = codeState,
        onSendCode = { onAction(DeviceManageAction.SendPrimaryVerifyCode) },
        onCancel = { onAction(DeviceManageAction.DismissPrimaryVerifyDialog) },
        onConfirm = { onAction(DeviceManageAction.SubmitPrimaryVerifyCode) },
        captchaEnabled = state.sendCodeUiState is SendCodeUiState.Ready,
        sendCodeText = when (val s = state.sendCodeUiState) {
            is SendCodeUiState.Ready.Idle, is SendCodeUiState.Ready.EmailRegistered -> "发送验证码"
            is SendCodeUiState.Ready.ReSend -> "重新发送"
            is SendCodeUiState.Sending -> "发送中..."
            is SendCodeUiState.Cooldown -> "重新发送(${s.remainingSeconds}s)"
        },
        confirmEnabled = state.primaryVerifyCode.length == 6 && !state.isVerifyingPrimary,
        loading = state.isVerifyingPrimary,
    )

    // Dismiss and back both send DismissBindEmail, so the model sees no difference between them.
    BindEmailDialog(
        visible = state.showBindEmailDialog,
        onDismiss = { onAction(DeviceManageAction.DismissBindEmail) },
        onDismissPermanently = { onAction(DeviceManageAction.DismissBindEmail) },
        onSuccess = { onAction(DeviceManageAction.BindEmailSuccess) },
    )

    // Both buttons clear deleteTarget through the screen's callbacks, so the dialog never stays
    // open after a choice.
    ConfirmDialog(
        visible = deleteTarget != null,
        message = "是否确认下线该设备？下线后该设备需重新登录，且将被视为新设备。",
        onDismiss = onDismissDelete,
        onConfirm = onConfirmDelete,
    )
}

/** 设备列表视图 */
@Composable
private fun DeviceListView(
    state: DeviceManageState,
    onAction: (DeviceManageAction) -> Unit,
) {
    // Every device is composed at once inside a scrolling Column, not lazily, so a long list
    // composes all of its cards.
    val devices = state.devices
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // 设备数量统计 header
        Column(
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        ) {
            // Both header lines come preformatted from state; this view does no counting.
            SingleText(
                text = state.deviceCountText,
                style = MyukoTheme.typography.bodyLarge,
            )
            SingleText(
                text = state.maxConcurrentText,
                style = MyukoTheme.typography.labelLarge,
            )
        }

        // 设备卡片列表
        Column(
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // Cards have no keys, so composition identifies them by position in the list.
            devices.forEach { device ->
                // 仅当 canDelete=true 才提供移除回调
                val onRemove = if (device.canDelete) {
                    // Keyed on device and onAction, so each card keeps the same lambda across
                    // recompositions until one of those changes.
                    remember(device, onAction) { { onAction(DeviceManageAction.DeleteDevice(device)) } }
                } else {
                    null
                }
                DeviceCard(
                    device = device,
                    onRemove = onRemove,
                )
            }
        }

        // 底部提示
        Text(
            text = "为保障您的账号安全，请及时移除不常用或陌生设备。",
            style = MyukoTheme.typography.labelLarge,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            modifier = Modifier.padding(MyukoTheme.paddings.huge),
        )
    }
}

// ============================================================
// 设备卡片
// ============================================================

@Composable
private fun DeviceCard(
    device: LoginDevice,
    onRemove: (() -> Unit)?,
) {
    // The text column takes all width through weight(1f); the card has no other child.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.mediumSmall)
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleText(
                    text = device.deviceName,
                    style = MyukoTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // 主设备皇冠 + 标签
                if (device.isPrimary) {
                    Icon(
                        imageVector = AppIcons.crown,
                        contentDescription = "主设备",
                        tint = MyukoTheme.colorScheme.brandColor,
                        modifier = Modifier.size(14.dp),
                    )
                    // A device can be both primary and current, showing both tags; the secondary
                    // tag appears only when it is neither.
                    DeviceTag("主设备", isBrand = true)
                }
                if (device.isCurrent) {
                    DeviceTag("本机")
                }
                if (!device.isPrimary && !device.isCurrent) {
                    DeviceTag("副设备")
                }
                // Inactive days are counted again on each recomposition from the current clock.
                val inactiveDays = calculateInactiveDays(device.lastLogin)
                // The check is strict: 180 whole days shows nothing, and 181 shows the tag with
                // 181 in its text.
                if (inactiveDays > 180) {
                    DeviceTag("超${inactiveDays}天未用", isError = true)
                }
            }

            // 设备型号（deviceModel 非空白才显示）
            if (device.deviceModel.isNotBlank()) {
                SingleText(
                    text = device.deviceModel,
                    style = MyukoTheme.typography.labelLarge,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                )
            }

            // 最近访问
            SingleText(
                text = "最近访问：${device.lastLogin.toRelativeDateText()}",
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )

            // 移除胶囊按钮（onRemove 非空才渲染）
            if (onRemove != null) {
                // The pill passes null as its interactionSource and takes its indication from
                // LocalFocusRingOnlyIndication.
                Row(
                    modifier = Modifier
                        .border(1.dp, MyukoTheme.colorScheme.errorColor, CircleShape)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = onRemove,
                        )
                        .padding(
                            horizontal = MyukoTheme.paddings.mediumLarge,
                            vertical = MyukoTheme.paddings.extraSmall,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SingleText(
                        text = "移除设备",
                        color = MyukoTheme.colorScheme.errorColor,
                        style = MyukoTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * Brand colour wins when both flags are set. The border and the text always share one colour.
 */
@Composable
private fun DeviceTag(text: String, isBrand: Boolean = false, isError: Boolean = false) {
    val color = when {
        isBrand -> MyukoTheme.colorScheme.brandColor
        isError -> MyukoTheme.colorScheme.errorColor
        else -> MyukoTheme.colorScheme.textAndIconColorAverage
    }
    SingleText(
        text = text,
        color = color,
        style = MyukoTheme.typography.labelSmall,
        modifier = Modifier
            .border(1.dp, color, MyukoTheme.shapes.small)
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 2.dp),
    )
}

// ============================================================
// 引导页
// ============================================================

@Composable
private fun GuideView(
    enabled: Boolean,
    onSetPrimary: () -> Unit,
) {
    // The weighted spacers split the leftover height 1:2, so the content block sits above the
    // vertical centre.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Takes one share of the free height; the spacer at the end takes two.
        Spacer(modifier = Modifier.weight(1f))

        // 设备图标
        Box(
            modifier = Modifier
                .size(80.dp)
                .background(MyukoTheme.colorScheme.bgColorSecondaryPage, MyukoTheme.shapes.mediumSmall),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = AppIcons.Equipment,
                contentDescription = null,
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                modifier = Modifier.size(40.dp),
            )
        }

        Spacer(Modifier.height(MyukoTheme.paddings.massive))

        SingleText(
            text = "请先设置主设备",
            style = MyukoTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(MyukoTheme.paddings.large))

        Text(
            text = "为保障账号安全，您的账号仅限本人设备使用。\n仅主设备具备查看和管理登录设备的权限，请将常用设备设为主设备。",
            style = MyukoTheme.typography.bodySmall,
            letterSpacing = 0.26.sp,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(MyukoTheme.paddings.giant))

        SmallButton(
            enabled = enabled,
            onClick = onSetPrimary,
            modifier = Modifier.width(200.dp),
            contentPadding = PaddingValues(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.mediumLarge,
            ),
        ) {
            // The button label comes from DeviceManageTexts, unlike the literal strings elsewhere
            // on this screen. Fixed label text in bodyMedium with medium weight and the theme's
            // anti text and icon color.
            SingleText(
                text = DeviceManageTexts.SET_PRIMARY_BUTTON,
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.weight(2f))
    }
}

/** 设备管理页的固定文案。 */
internal object DeviceManageTexts {
    const val SET_PRIMARY_BUTTON = "将本机设为主设备"
}

/** 计算不活跃天数 */
private fun calculateInactiveDays(lastLogin: Long): Int {
    // The result is whole days elapsed, truncated toward zero.
    val now = currentTimeMillis()
    val diffMs = now - lastLogin
    // One day is 24*60*60*1000 = 86,400,000 ms. A gap of 1.9 days gives 1. A lastLogin in the
    // future gives a negative count, which never passes the 180 check.
    return (diffMs / (24 * 60 * 60 * 1000)).toInt()
}
