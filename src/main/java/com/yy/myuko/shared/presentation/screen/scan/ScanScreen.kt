/*
 * Builds the QR scan page: it turns the scan view model's state and one-shot effects into UI,
 * navigation and toasts, and it drives the camera permission flow. `ScanScreen` owns two pieces of
 * local state: whether the camera reports a flash unit, and whether the torch is on. It checks or
 * requests the camera permission on first entry, re-checks it on resume and turns the torch off on
 * pause. It then hands everything to the stateless `ScanContent`. `ScanContent` layers the camera
 * preview, one status panel or the viewfinder, the top bar and three dialogs. The `DrawScope`
 * helpers at the end paint the mask, the frame corners, the moving scan line and the torch glyph.
 */
package com.yy.myuko.shared.presentation.screen.scan

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.permissions.KmpPermissions
import com.yy.myuko.core.permissions.Permission
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.feature.qrscan.QrScannerView
import com.yy.myuko.feature.qrscan.isQrScanSupported
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowLeft
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

internal val scanLoginLog = logger("ScanLogin")

private val ScanTitleSideInset = 24.dp

// 扫码页在取景器之外铺实心黑。
private val ScanPageBackground = Color.Black
private val ScanOnCameraColor = Color.White
private val ScanOnCameraSecondaryColor = Color.White.copy(alpha = 0.6f)
/**
 * Base side of the viewfinder below the wide-screen width, and the lower bound of the wide
 * preference. `scanFrameSizeFor` can still shrink it to fit the available width and height.
 */
private val ScanFrameSize = 280.dp

// 宽度达到该值时取景器随宽度放大，上限为 [ScanFrameMaxSizeWide]；窄屏保持 [ScanFrameSize]。
private val ScanWideScreenWidth = 600.dp
/**
 * Upper bound of the wide-screen preference, which is half the width.
 */
private val ScanFrameMaxSizeWide = 420.dp
/**
 * Vertical gap between the lower edge of the viewfinder and the hint text.
 */
private val ScanHintGap = 40.dp
private val ScanTorchGap = 32.dp
private val ScanTorchCircleSize = 44.dp
private val ScanCornerArm = 32.dp
private val ScanCornerRadius = 2.dp
/**
 * Horizontal inset of the scan line and its glow from the frame's sides, applied on both sides.
 */
private val ScanLineInset = 4.dp
/**
 * Height of the gradient glow drawn above the scan line.
 */
private val ScanLineGlowHeight = 48.dp
private val ScanRequestingNoticeTop = 72.dp // 返回栏下方的权限说明留白。

/**
 * 系统权限弹窗从发起到回调的最短时长；达到该阈值才当作系统弹窗真的展示过。
 */
private val ScanSystemPermissionDialogMinShown = 400.milliseconds

/**
 * Collects the view model state, routes each effect to one callback and owns the `cameraReady` and
 * `torchOn` flags. Every navigation callback defaults to a no-op.
 */
@Composable
fun ScanScreen(
    model: ScanViewModel = viewModel { ScanViewModels.scan() },
    onBack: () -> Unit = {},
    toLogin: () -> Unit = {},
    toLoginConfirm: (String, PcScanLoginInfo) -> Unit = { _, _ -> },
) {
    // Collection follows the lifecycle, so state stops flowing while the screen is below STARTED.
    val ui by model.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    val context = LocalContext.current

    model.collectSideEffects { effect ->
        when (effect) {
            is ScanEffect.ShowToast -> toaster.show(effect.message)
            // `Finish` reuses `onBack`, so leaving the page after a finished flow goes through the
            // same callback as the back arrow.
            ScanEffect.NavigateToLogin -> toLogin()
            is ScanEffect.NavigateToLoginConfirm -> toLoginConfirm(effect.scanCode, effect.info)
            ScanEffect.Finish -> onBack()
        }
    }

    // Only `QrScannerView`'s `onFlashUnit` sets this. It gates the torch button and starts false
    // on each new composition.
    var cameraReady by remember { mutableStateOf(false) }
    // Forced off on pause and whenever the flash unit is reported missing, so the preview never
    // keeps the light on while off screen or without a flash.
    var torchOn by remember { mutableStateOf(false) }
    // Shared by the first launch and the retry button. On platforms without QR scanning it reports
    // a denial instead of prompting.
    val requestCamera: () -> Unit = {
        if (isQrScanSupported()) {
            // 弹窗前后各采一次 canAskAgain，并记单调时钟算弹窗耗时，交给 ViewModel 判定结果。
            val canAskAgainBefore = cameraCanAskAgain(context)
            // A monotonic mark keeps the elapsed time unaffected by wall-clock changes while the
            // system dialog is up.
            val phaseStarted = TimeSource.Monotonic.markNow()
            KmpPermissions.request(context, arrayOf(Permission.Camera)) { granted, _ ->
                val isGranted = granted.contains(Permission.Camera)
                // When the permission is granted there is nothing left to ask, so the flag is
                // false without querying again.
                val canAskAgainAfter = if (isGranted) false else cameraCanAskAgain(context)
                // Example: if the callback arrives 120 ms after the request, that is below 400 ms,
                // so the dialog counts as not shown. With `canAskAgainBefore` false this yields
                // `permanentlyDenied` = true. On a first-time request, where `canAskAgainBefore`
                // is true, it stays false however fast the answer comes.
                val systemPermissionDialogShownLongEnough = phaseStarted.elapsedNow() >=
                    ScanSystemPermissionDialogMinShown
                // This path always passes `showRationale` = false. The view model decides the
                // resulting permission state from the remaining three flags.
                model.onPermissionRequestResult(
                    granted = isGranted,
                    showRationale = false,
                    canAskAgain = canAskAgainAfter,
                    // No system dialog came up although one could not be asked for before: the
                    // denial is permanent.
                    permanentlyDenied = !canAskAgainBefore && !systemPermissionDialogShownLongEnough,
                )
            }
        } else {
            // Uses the plain `onPermissionResult` path rather than `onPermissionRequestResult`,
            // because no prompt happened.
            model.onPermissionResult(false)
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. The checks run in
    // order: debug payload, platform support, existing grant, then the view model's decision to
    // prompt.
    LaunchedEffect(Unit) {
        // 调试载荷直出结果时跳过相机授权。
        if (model.startWithDebugPayload()) return@LaunchedEffect
        if (!isQrScanSupported()) {
            model.onPermissionResult(false)
        } else if (KmpPermissions.isGrantedPermissions(context, Permission.Camera)) {
            model.onPermissionResult(true)
        } else if (model.onPermissionNeeded()) {
            requestCamera()
        }
    }

    // 从系统设置里手动开了相机权限再回来：[onResume] 主动收敛 permission。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Unsupported platforms always report false, so returning from settings cannot mark the
        // camera as granted there.
        model.onResume(isQrScanSupported() && KmpPermissions.isGrantedPermissions(context, Permission.Camera))
    }
    // 相机离屏：关掉手电。
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        // The torch is cleared before the view model is told about the pause.
        torchOn = false
        model.onPause()
    }

    ScanContent(
        state = ui,
        onBack = onBack,
        onOpenSettings = { if (isQrScanSupported()) KmpPermissions.openAppSettingsPermissionPage(context, Permission.Camera) },
        onDialogRetry = model::onDialogRetry,
        onDialogDismiss = model::onDialogDismiss,
        torchAvailable = cameraReady, // 相机就绪才给手电
        torchOn = torchOn,
        onToggleTorch = { torchOn = !torchOn },
        cameraPreview = { modifier ->
            QrScannerView(
                modifier = modifier,
                scanEnabled = ui.scanning,
                onResult = model::onScanResult,
                onCameraUnavailable = model::onCameraUnavailable,
                torchOn = torchOn,
                onFlashUnit = { available ->
                    cameraReady = available
                    if (!available) torchOn = false
                },
                clipToBounds = ScanPreviewClipDebug.INSTANCE.enabled,
            )
        },
        onRetryCamera = { if (model.onRetryPermission()) requestCamera() },
    )
}

/**
 * Overlays the back icon at the start and the title at the center. It pads for the status bar even
 * while that bar is hidden.
 */
@Composable
fun ScanTopBar(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            // 状态栏隐藏期间仍补足状态栏高度。
            .windowInsetsPadding(MyukoWindowInsets.statusBarsIgnoringVisibility)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
    ) {
        Icon(
            imageVector = AppIcons.arrowLeft,
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(16.dp)
                .testTag("scan-back")
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onBack,
                ),
            tint = ScanOnCameraColor,
        )
        SingleText(
            text = "扫一扫",
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = ScanTitleSideInset),
            color = ScanOnCameraColor,
            overflow = TextOverflow.Ellipsis,
            style = MyukoTheme.typography.titleMedium.copy(fontSize = 17.sp),
        )
    }
}

/**
 * Stateless: it renders only from its parameters. The preview is composed under every overlay, and
 * `scanActive` lets callers pause the line animation separately from `state.scanning`.
 */
@Composable
fun ScanContent(
    state: ScanUiState,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onDialogRetry: () -> Unit,
    onDialogDismiss: () -> Unit,
    scanActive: Boolean = true,
    // 手电：相机就绪才给 Torch。
    torchAvailable: Boolean = false,
    torchOn: Boolean = false,
    onToggleTorch: () -> Unit = {},
    /** 相机预览层，仅在已授权且相机可用时渲染，叠层盖在其上。 */
    cameraPreview: @Composable (Modifier) -> Unit = {},
    /** 权限可再次申请时点「允许使用相机」的回调。 */
    onRetryCamera: () -> Unit = {},
) {
    // The preview is composed only when the permission is `Granted` and the camera is neither off
    // nor unavailable. Any other state removes it from composition.
    val cameraGranted = state.permission == ScanPermissionState.Granted &&
        !state.cameraOff &&
        !state.cameraUnavailable
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ScanPageBackground),
    ) {
        // Drawn first, so every panel, the viewfinder mask and the top bar stack above it in the
        // `Box`.
        if (cameraGranted) cameraPreview(Modifier.fillMaxSize())
        // The branches are checked in order, so the permission states win over
        // `cameraUnavailable`. A `Denied` permission shows the denied panel even if the camera is
        // also unavailable. Any state not matched above falls to the viewfinder.
        when {
            state.permission == ScanPermissionState.Denied ->
                CameraDeniedPanel(
                    onOpenSettings = onOpenSettings,
                    modifier = Modifier.align(Alignment.Center),
                )
            state.permission == ScanPermissionState.Requesting ->
                ScanNoticePanel(
                    title = "需要使用相机",
                    message = "用于扫描二维码登录电脑端、领取奖励",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .windowInsetsPadding(MyukoWindowInsets.statusBarsIgnoringVisibility)
                        .padding(top = ScanRequestingNoticeTop)
                        .testTag("scan-camera-requesting"),
                )
            state.permission == ScanPermissionState.DeniedRetryable ->
                CameraRetryPanel(
                    onRequestCamera = onRetryCamera,
                    modifier = Modifier.align(Alignment.Center),
                )
            state.cameraUnavailable ->
                ScanNoticePanel(
                    title = "没有找到后置摄像头",
                    message = "当前设备无法使用扫一扫",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .testTag("scan-camera-unavailable"),
                )
            else ->
                ScanViewfinder(
                    busy = state.busy,
                    message = null,
                    scanning = scanActive && state.scanning,
                    // 手电随取景器显现，相机就绪时才提供。
                    torch = if (cameraGranted && torchAvailable) {
                        ScanTorchUi(on = torchOn, onToggle = onToggleTorch)
                    } else {
                        null
                    },
                    modifier = Modifier.fillMaxSize(),
                )
        }
        // Placed last so the back arrow stays on top of all panels and still receives taps.
        ScanTopBar(onBack = onBack, modifier = Modifier.align(Alignment.TopCenter))
    }
    // The three dialogs read the single `state.dialog` value, so at most one is visible. `Expired`
    // and `AccountMismatch` route both buttons to dismiss, while `NetworkFailure`'s confirm goes
    // to retry.
    AppDialog(
        visible = state.dialog == ScanDialog.Expired,
        title = "二维码已失效",
        confirmText = "知道了",
        onConfirm = onDialogDismiss,
        onDismiss = onDialogDismiss,
    ) {
        Text(text = "请在电脑端刷新二维码后重新扫码", style = MyukoTheme.typography.bodyMedium)
    }
    AppDialog(
        visible = state.dialog == ScanDialog.NetworkFailure,
        title = "网络连接失败",
        confirmText = "重试",
        onConfirm = onDialogRetry,
        onDismiss = onDialogDismiss,
        dismissText = "取消",
    ) {
        Text(text = "请检查网络后重试", style = MyukoTheme.typography.bodyMedium)
    }
    AppDialog(
        visible = state.dialog == ScanDialog.AccountMismatch,
        title = "账号不一致",
        confirmText = "知道了",
        onConfirm = onDialogDismiss,
        onDismiss = onDialogDismiss,
    ) {
        Text(text = "请使用与电脑端相同的账号扫码", style = MyukoTheme.typography.bodyMedium)
    }
}

@Composable
private fun ScanViewfinder(
    busy: Boolean,
    message: String?,
    scanning: Boolean,
    torch: ScanTorchUi?,
    modifier: Modifier = Modifier,
) {
    val brandColor = MyukoTheme.colorScheme.brandColor
    BoxWithConstraints(modifier = modifier) {
        // One size feeds the mask hole, the frame box and the hint offset, so all three line up on
        // the same centered square.
        val frameSize = scanFrameSizeFor(maxWidth, maxHeight)
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("scan-mask"),
        ) {
            // The hole lines up with the frame box because both are centered in the same
            // constraints.
            drawMaskOutside(frameSize.toPx())
        }
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(frameSize)
                .testTag("scan-frame"),
            contentAlignment = Alignment.Center,
        ) {
            // The infinite transition exists only while scanning. Leaving that branch drops it,
            // and re-entering starts the sweep again from 0.08.
            val lineFraction: () -> Float = if (scanning) {
                val transition = rememberInfiniteTransition(label = "scan-line")
                // Sweeps from 8% to 92% of the frame height in 2000 ms, then jumps back to 8%
                // because of `Restart`, never easing.
                val fraction = transition.animateFloat(
                    initialValue = 0.08f,
                    targetValue = 0.92f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = 2000, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                    label = "scan-line-fraction",
                )
                // Handing over the `value` getter, not the value, means the state is read inside
                // the draw lambda, so each frame only redraws the `Canvas` and does not recompose.
                fraction::value
            } else {
                { 0.5f }
            }
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawFrameCorners(ScanOnCameraColor)
                // 处理中不画扫描线。
                if (!busy) drawScanLine(brandColor, lineFraction())
            }
            // While busy the scan line is skipped and a spinner takes its place. Text appears
            // under it only for a non-null message.
            if (busy) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(32.dp)
                            .testTag("scan-busy"),
                        color = ScanOnCameraColor,
                        strokeWidth = 2.dp,
                    )
                    if (message != null) {
                        Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
                        Text(
                            text = message,
                            modifier = Modifier.testTag("scan-busy-text"),
                            color = ScanOnCameraColor,
                            textAlign = TextAlign.Center,
                            style = MyukoTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // 提示文案与手电紧贴取景器下沿。
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = (maxHeight - frameSize) / 2 + frameSize + ScanHintGap)
                .padding(horizontal = MyukoTheme.paddings.huge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "对准二维码，可自动识别",
                modifier = Modifier.testTag("scan-hint"),
                color = ScanOnCameraSecondaryColor,
                textAlign = TextAlign.Center,
                style = MyukoTheme.typography.bodySmall,
            )
            // The spacer is added only with the button, so without a torch the hint stands alone.
            if (torch != null) {
                Spacer(modifier = Modifier.height(ScanTorchGap))
                ScanTorchButton(torch, brandColor)
            }
        }
    }
}

/**
 * The merged semantics make the whole column one accessible node, with the same on/off wording as
 * its label. The icon takes the brand color only while the torch is on.
 */
@Composable
private fun ScanTorchButton(torch: ScanTorchUi, activeColor: Color) {
    val iconColor = if (torch.on) activeColor else ScanOnCameraColor
    Column(
        modifier = Modifier
            .testTag("scan-torch")
            .semantics(mergeDescendants = true) {
                contentDescription = "手电筒"
                stateDescription = if (torch.on) "轻触关闭" else "轻触照亮"
            }
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = torch.onToggle,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(ScanTorchCircleSize)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (torch.on) 0.24f else 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(14.dp, 22.dp)) {
                drawTorchIcon(iconColor)
            }
        }
        Text(
            text = if (torch.on) "轻触关闭" else "轻触照亮",
            color = ScanOnCameraSecondaryColor,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}

/**
 * Shown for `Denied`. The only way out it offers is the app's system settings page.
 */
@Composable
private fun CameraDeniedPanel(onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    ScanNoticePanel(
        title = "无法使用相机",
        message = "请在系统设置里允许使用相机后再扫码",
        modifier = modifier.testTag("scan-camera-denied"),
    ) {
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.small))
        UniversalButton(text = "去设置", onClick = onOpenSettings)
    }
}

/**
 * Shown for `DeniedRetryable`. Its button goes to `onRetryCamera`, which re-prompts only if the
 * view model agrees.
 */
@Composable
private fun CameraRetryPanel(onRequestCamera: () -> Unit, modifier: Modifier = Modifier) {
    ScanNoticePanel(
        title = "需要使用相机",
        message = "用于扫描二维码登录电脑端、领取奖励",
        modifier = modifier.testTag("scan-camera-retry"),
    ) {
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.small))
        UniversalButton(text = "允许使用相机", onClick = onRequestCamera)
    }
}

/** 相机非正常态占位区的主文案+下说明，[content] 放在文案下方。 */
@Composable
private fun ScanNoticePanel(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    // Every panel shares this column, so each gets the same `massive` side padding and `large`
    // spacing between title, message and extra content.
    Column(
        modifier = modifier.padding(horizontal = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 扫码页恒为深色背景，文字固定用白色。
        Text(
            text = title,
            color = ScanOnCameraColor,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.titleMedium,
        )
        Text(
            text = message,
            color = ScanOnCameraSecondaryColor,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.bodyMedium,
        )
        content()
    }
}

/** 取景器边长：窄屏固定 [ScanFrameSize]，宽屏按宽度一半放大到 [ScanFrameMaxSizeWide]，并受可用宽高约束。 */
fun scanFrameSizeFor(maxWidth: Dp, maxHeight: Dp): Dp {
    // Examples: a 360×640 dp area gives a preferred 280, and min(280, 288, 384) = 280. A 1000×700
    // area gives max(280, min(500, 420)) = 420, and min(420, 800, 420) = 420.
    val preferred = if (maxWidth >= ScanWideScreenWidth) {
        maxOf(ScanFrameSize, minOf(maxWidth * 0.5f, ScanFrameMaxSizeWide))
    } else {
        ScanFrameSize
    }
    // The caps win in short layouts. Example: a 700×400 area prefers 350 but gets 400 × 0.6 = 240.
    return minOf(preferred, maxWidth * 0.8f, maxHeight * 0.6f)
}

// 查询失败时按「不可再问」处理。
private fun cameraCanAskAgain(context: Context): Boolean =
    runCatching { !KmpPermissions.isDoNotAskAgainPermissions(context, Permission.Camera) }.getOrDefault(false)

// 以取景器为中心，在其四周铺半透明遮罩。
private fun DrawScope.drawMaskOutside(frameSizePx: Float) {
    // The top and bottom bands span the full width, while the side bands cover only the frame's
    // height, so no area is painted twice with a darker alpha. Example: a 400×800 canvas with a
    // 280 frame gives left 60, top 260, a 400×260 band above and below, and 60×280 bands on each
    // side.
    val left = (size.width - frameSizePx) / 2
    val top = (size.height - frameSizePx) / 2
    val right = left + frameSizePx
    val bottom = top + frameSizePx
    val maskColor = Color.Black.copy(alpha = 0.55f)
    drawRect(color = maskColor, topLeft = Offset.Zero, size = Size(size.width, top))
    drawRect(color = maskColor, topLeft = Offset(0f, bottom), size = Size(size.width, size.height - bottom))
    drawRect(color = maskColor, topLeft = Offset(0f, top), size = Size(left, frameSizePx))
    drawRect(color = maskColor, topLeft = Offset(right, top), size = Size(size.width - right, frameSizePx))
}

/**
 * Each corner is an L whose bend is a quadratic curve with the vertex as control point. Vertices
 * sit half a stroke in from the edges, so the 2 dp stroke stays inside the frame.
 */
private fun DrawScope.drawFrameCorners(color: Color) {
    val strokeWidth = 2.dp.toPx()
    val arm = ScanCornerArm.toPx()
    val radius = ScanCornerRadius.toPx()
    val half = strokeWidth / 2
    val width = size.width
    val height = size.height
    // 每个角：顶点 x、y 与两臂伸出的方向。
    val corners = listOf(
        floatArrayOf(half, half, 1f, 1f),
        floatArrayOf(width - half, half, -1f, 1f),
        floatArrayOf(half, height - half, 1f, -1f),
        floatArrayOf(width - half, height - half, -1f, -1f),
    )
    // A `FloatArray` destructures by position into x, y and the two arm directions. Example: at
    // density 2 the top-left corner goes from (2, 66) to (2, 6), curves around (2, 2) to (6, 2)
    // and ends at (66, 2).
    for ((x, y, dirX, dirY) in corners) {
        val path = Path().apply {
            moveTo(x, dirY * arm + y)
            lineTo(x, dirY * radius + y)
            quadraticTo(x, y, dirX * radius + x, y)
            lineTo(x + dirX * arm, y)
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
    }
}

/**
 * The line's y is the frame height times the fraction. Example: a 280 dp frame at 0.5 puts it at
 * 140 dp, with the glow filling 92–140 dp and fading in toward the line.
 */
private fun DrawScope.drawScanLine(color: Color, fraction: Float) {
    val lineY = size.height * fraction
    val inset = ScanLineInset.toPx()
    val glowHeight = ScanLineGlowHeight.toPx()
    val glowTop = lineY - glowHeight
    // 扫描线上方的拖尾光晕。
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, color.copy(alpha = 0.15f)),
            startY = glowTop,
            endY = lineY,
        ),
        topLeft = Offset(inset, glowTop),
        size = Size(size.width - inset * 2, glowHeight),
    )
    // A 2 dp pill centered on `lineY` whose horizontal gradient fades to transparent at both
    // insets.
    drawRoundRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, color, color, Color.Transparent),
            startX = inset,
            endX = size.width - inset,
        ),
        topLeft = Offset(inset, lineY - 1.dp.toPx()),
        size = Size(size.width - inset * 2, 2.dp.toPx()),
        cornerRadius = CornerRadius(1.dp.toPx()),
    )
}

/**
 * Every coordinate is a fraction of the 14×22 dp canvas, so the glyph scales with that box.
 */
private fun DrawScope.drawTorchIcon(color: Color) {
    val width = size.width
    val height = size.height
    // 灯头：上宽下窄的梯形。
    val head = Path().apply {
        moveTo(0f, 0f)
        lineTo(width, 0f)
        // The head narrows from the full width to the 22%–78% span at 36% of the height, which
        // matches the body's width below a small gap.
        lineTo(0.78f * width, 0.36f * height)
        lineTo(0.22f * width, 0.36f * height)
        close()
    }
    drawPath(path = head, color = color)
    drawRoundRect(
        color = color,
        topLeft = Offset(0.22f * width, 0.4f * height),
        size = Size(0.56f * width, 0.6f * height),
        cornerRadius = CornerRadius(0.08f * width),
    )
    // 灯身上的开关圆点。
    drawCircle(
        color = ScanPageBackground,
        radius = width * 0.09f,
        center = Offset(width / 2, height * 0.58f),
    )
}
