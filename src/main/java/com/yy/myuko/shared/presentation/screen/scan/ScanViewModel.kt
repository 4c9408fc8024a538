/*
 * Drives the scan-to-log-in-on-a-computer screen: a camera permission handshake, throttling of
 * repeated codes, then a login-info query whose result becomes a dialog, a toast or navigation.
 * Codes arrive through onScanResult, either from the camera or from a debug or external payload;
 * they are parsed, checked against the app id and, when logged out, parked in pending until
 * onResume replays them. proceed runs one query at a time in job. Its finally block resets busy
 * and calls settle, so the same-code window restarts once each query ends. Lifecycle callbacks
 * (onPause, onResume) and the permission callbacks share awaitingResult, pausedSinceRequest and
 * resultGraceJob to decide the permission state.
 */
package com.yy.myuko.shared.presentation.screen.scan

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.domain.pcscan.error.PcScanError
import com.yy.myuko.shared.domain.pcscan.error.notice
import com.yy.myuko.shared.domain.pcscan.model.PcScanCode
import com.yy.myuko.shared.domain.pcscan.model.PcScanCodeParser
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.yy.myuko.core.platform.logger

private val scanLog = logger("Scan")

/**
 * 电脑扫码主链路：相机权限握手、同码节流、查询扫码登录信息并按结果弹窗/提示/跳转确认页。
 *
 * 并发：[job] 在途时不再发起新的查询；查询结束后收尾（scanning=false）并记录收尾时间。
 */
class ScanViewModel internal constructor(
    private val isLoggedIn: () -> Boolean,
    private val queryLoginCode: suspend (String, PcScanScene) -> Either<PcScanError, PcScanLoginInfo>,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val debugPayload: String? = null,
    private val externalPayload: String? = null,
    private val ownAppId: String? = null,
) : AbsMvvmViewModel<ScanUiState, ScanEffect>() {

    override val initialState = ScanUiState()

    // The in-flight query; while it is active, proceed ignores new codes.
    private var job: Job? = null
    // The code awaiting a query or retry. Only the network-failure branch keeps it after a query;
    // every other outcome clears it.
    private var pending: PcScanCode? = null
    // The last raw text accepted by onScanResult, compared with the next scan for throttling.
    private var lastRaw: String? = null
    // Set by settle and by each accepted scan; the 3 s same-code window is measured from here.
    private var lastSettledAt = 0L
    // True between startRequesting and the first handled permission result;
    // onPermissionRequestResult ignores results while it is false.
    private var awaitingResult = false
    // Once one denial has happened on this page, canAskAgain alone no longer makes a later denial
    // retryable.
    private var deniedInThisPage = false
    // Set by onPause during a handshake; onResume starts the grace timer only when this is true.
    private var pausedSinceRequest = false
    private var resultGraceJob: Job? = null

    /** 页面恢复：重检权限；若在等登录，则登录后重放未决的码。 */
    fun onResume(granted: Boolean) {
        // Permission handling is skipped once a payload has switched the camera off, but settle
        // and the login replay below still run.
        if (!state.value.cameraOff) {
            when {
                // 已授权：结束握手并落定 Granted。
                granted -> if (state.value.permission != ScanPermissionState.Granted) {
                    // A grant seen on resume ends the handshake, so a late system callback is
                    // dropped by the awaitingResult guard.
                    awaitingResult = false
                    resultGraceJob?.cancel()
                    updateState { copy(permission = ScanPermissionState.Granted) }
                }
                // 授权被撤销：Granted -> DeniedRetryable。
                state.value.permission == ScanPermissionState.Granted -> updateState { copy(permission = ScanPermissionState.DeniedRetryable) }
                // 握手在途且页面曾 onPause：结果可能晚于 resume 到达，等待一段宽限后仍为 Requesting 则回落。
                state.value.permission == ScanPermissionState.Requesting && awaitingResult && pausedSinceRequest -> {
                    resultGraceJob?.cancel()
                    // A result delivered within RESULT_GRACE_MS still wins. After that, a state
                    // still at Requesting falls back to DeniedRetryable. onPause cancels this
                    // timer.
                    resultGraceJob = viewModelScope.launch {
                        delay(RESULT_GRACE_MS)
                        if (state.value.permission == ScanPermissionState.Requesting) {
                            updateState { copy(permission = ScanPermissionState.DeniedRetryable) }
                        }
                    }
                }
            }
        }
        // Resuming restarts the throttle window, so returning to the page does not immediately
        // re-accept the code still in view.
        settle()

        if (!state.value.awaitingLogin) return
        updateState { copy(awaitingLogin = false) }
        val p = pending
        // The parked code is replayed only if login succeeded; otherwise it is dropped.
        if (p != null && isLoggedIn()) proceed(p) else pending = null
    }

    /** 权限「下次弹窗允许」。 */
    fun onRetryPermission(): Boolean {
        if (state.value.cameraOff || state.value.permission != ScanPermissionState.DeniedRetryable) return false
        startRequesting()
        return true
    }

    /** 系统权限结果（Granted / 硬拒）。 */
    fun onPermissionResult(granted: Boolean) {
        if (state.value.cameraOff) return
        updateState { copy(permission = if (granted) ScanPermissionState.Granted else ScanPermissionState.Denied) }
    }

    /** 处于 Checking 时切到 Requesting 并开始请求权限。 */
    fun onPermissionNeeded(): Boolean {
        if (state.value.cameraOff || state.value.permission != ScanPermissionState.Checking) return false
        startRequesting()
        return true
    }

    /**
     * 系统权限请求回调。仅在握手进行中处理。
     * - 授予 → Granted。
     * - 拒绝 → 可再次请求时为 DeniedRetryable，否则为 Denied；本页已拒过一次后不再视为可重试（除非需展示说明）。
     */
    fun onPermissionRequestResult(granted: Boolean, showRationale: Boolean, canAskAgain: Boolean, permanentlyDenied: Boolean) {
        if (state.value.cameraOff || !awaitingResult) return
        awaitingResult = false
        resultGraceJob?.cancel()
        if (granted) {
            updateState { copy(permission = ScanPermissionState.Granted) }
            return
        }
        // Only a handshake state is downgraded; a state that has already become Granted or Denied
        // is left alone.
        if (state.value.permission != ScanPermissionState.Requesting && state.value.permission != ScanPermissionState.DeniedRetryable) return
        // For example, a first denial with canAskAgain=true, no rationale and no permanent denial
        // gives DeniedRetryable. A second denial on this page gives Denied unless showRationale is
        // true.
        val retryable = showRationale || (canAskAgain && !deniedInThisPage && !permanentlyDenied)
        deniedInThisPage = true
        updateState { copy(permission = if (retryable) ScanPermissionState.DeniedRetryable else ScanPermissionState.Denied) }
    }

    // Every new request resets the pause flag and any running grace timer, so stale pause history
    // cannot trigger a fallback.
    private fun startRequesting() {
        awaitingResult = true
        pausedSinceRequest = false
        resultGraceJob?.cancel()
        updateState { copy(permission = ScanPermissionState.Requesting) }
    }

    /** 记录收尾时间，供同码节流使用。 */
    private fun settle() {
        lastSettledAt = nowMillis()
    }

    private fun proceed(parsed: PcScanCode) {
        // Duplicate codes are dropped without queueing while a query is running.
        if (job?.isActive == true) return
        pending = parsed
        // Any old dialog is cleared, so a retry replaces the network-failure dialog with the busy
        // state.
        updateState { copy(busy = true, dialog = null) }
        job = viewModelScope.launch {
            try {
                handleCode(parsed)
            } finally {
                updateState { copy(busy = false) }
                settle()
            }
        }
    }

    /** 日志中的查询来源：相机扫码 / 调试载荷 / 外部链接。 */
    private fun querySource(): String = when {
        // Camera mode wins; with the camera off, debugPayload being non-null means the debug path,
        // otherwise the external one.
        !state.value.cameraOff -> "camera"
        debugPayload != null -> "debug"
        else -> "link"
    }

    private suspend fun handleCode(code: PcScanCode) {
        val result = queryLoginCode(code.scanCode, code.scene)
        // 记录场景、来源与结果类型（不含载荷内容）。
        scanLog.i {
            "event=pc_scan_query scene=${code.scene} src=${querySource()} result=${result.fold({ it::class.simpleName ?: "error" }, { "ok" })}"
        }
        result.fold(
            ifRight = { info ->
                pending = null
                poseEffect(ScanEffect.NavigateToLoginConfirm(code.scanCode, info))
            },
            ifLeft = { error ->
                when (error) {
                    // 过期 → 过期弹窗。
                    PcScanError.Expired -> { pending = null; updateState { copy(dialog = ScanDialog.Expired) } }
                    // 网络失败 → 可重试弹窗，保留未决的码。
                    PcScanError.Network -> updateState { copy(dialog = ScanDialog.NetworkFailure) }
                    PcScanError.Rejected -> { pending = null; poseEffect(ScanEffect.ShowToast("\u65e0\u6cd5\u8bc6\u522b\u8be5\u4e8c\u7ef4\u7801")) }
                    PcScanError.NotAvailable -> { pending = null; poseEffect(ScanEffect.ShowToast("\u5f53\u524d\u7248\u672c\u6682\u4e0d\u652f\u6301\u8be5\u4e8c\u7ef4\u7801")) }
                    PcScanError.WrongAccount -> { pending = null; poseEffect(ScanEffect.ShowToast("\u8bf7\u7528\u626b\u7801\u7684\u8d26\u53f7\u786e\u8ba4")) }
                    PcScanError.ScannedByOther -> { pending = null; poseEffect(ScanEffect.ShowToast("\u8be5\u4e8c\u7ef4\u7801\u5df2\u88ab\u5176\u4ed6\u8d26\u53f7\u626b\u63cf")) }
                    // 设备登录受限 → 服务端文案，空白时用默认文案。
                    is PcScanError.DeviceLimit -> {
                        pending = null
                        val limitMsg = error.message.ifBlank { "\u767b\u5f55\u8bbe\u5907\u5df2\u8fbe\u4e0a\u9650" }
                        poseEffect(ScanEffect.ShowToast(limitMsg))
                    }
                    // 账号被阻断 → 提示文案。
                    is PcScanError.AccountBlocked -> { pending = null; poseEffect(ScanEffect.ShowToast(error.notice().message)) }
                    // 场景拒绝：4022 → 账号不一致弹窗；其余 → 场景文案。
                    is PcScanError.SceneRefused -> {
                        pending = null
                        // Only this code value opens the account-mismatch dialog; every other
                        // refusal shows the scene text as a toast.
                        if (error.code == 4022) {
                            updateState { copy(dialog = ScanDialog.AccountMismatch) }
                        } else poseEffect(ScanEffect.ShowToast(sceneRefusedText(error)))
                    }
                }
            },
        )
    }

    /** 相机不可用 → 显示 `cameraUnavailable` 状态。 */
    fun onCameraUnavailable() {
        if (!state.value.cameraOff && !state.value.cameraUnavailable) {
            updateState { copy(cameraUnavailable = true) }
        }
    }

    /** 关闭失败弹窗，丢弃未决的码。 */
    fun onDialogDismiss() {
        // With no dialog open this does nothing, so stray dismisses neither drop pending nor
        // restart the throttle.
        if (state.value.dialog == null) return
        pending = null
        updateState { copy(dialog = null) }
        settle()
    }

    /** 网络失败弹窗重试：有未决的码则重新查询，否则关闭弹窗。 */
    fun onDialogRetry() {
        if (state.value.dialog == ScanDialog.NetworkFailure) {
            val p = pending
            // If pending is already gone, retry behaves as dismiss.
            if (p == null) onDialogDismiss() else proceed(p)
        }
    }

    fun onPause() {
        if (awaitingResult) pausedSinceRequest = true
        resultGraceJob?.cancel()
    }

    /** 使用调试载荷或外部载荷代替相机扫码；没有载荷时返回 false。 */
    fun startWithDebugPayload(): Boolean {
        // The debug payload takes precedence over the external one; with neither present, the
        // caller keeps using the camera.
        val payload = debugPayload ?: externalPayload ?: return false
        // A second call after switching has happened reports success without scanning again.
        if (state.value.cameraOff) return true
        // Marking permission Granted and the camera off takes the permission handshake out of the
        // flow for this payload.
        updateState { copy(permission = ScanPermissionState.Granted, cameraOff = true) }
        viewModelScope.launch {
            // 等待可扫码状态，最多 1s。
            withTimeoutOrNull(1_000) { state.first { it.scanning } }
            onScanResult(payload)
        }
        return true
    }

    /** 扫到码：同码在收尾后 3s 内忽略，解析并校验后发起查询。 */
    fun onScanResult(raw: String) {
        if (!state.value.scanning) return
        val now = nowMillis()
        // For example, with lastSettledAt=10_000, the same code at 12_500 is ignored (difference
        // 2_500), but at 13_000 it is accepted. A negative difference also falls outside the range
        // and is accepted.
        if (raw == lastRaw && now - lastSettledAt in 0L until 3000L) return
        lastRaw = raw
        lastSettledAt = now

        val parsed = PcScanCodeParser.parse(raw)
        if (parsed == null) {
            poseEffect(ScanEffect.ShowToast("\u65e0\u6cd5\u8bc6\u522b\u8be5\u4e8c\u7ef4\u7801"))
            return
        }
        // 码中携带的 appId 与本应用不一致 → 拒绝，不发起请求。
        if (parsed.appId != null && ownAppId != null && parsed.appId != ownAppId) {
            poseEffect(ScanEffect.ShowToast("\u8bf7\u4f7f\u7528\u5bf9\u5e94\u7684 App \u626b\u7801"))
            return
        }

        if (!isLoggedIn()) { // 未登录 → 暂存该码，跳转登录，返回后在 onResume 中重放。
            // The code is parked so that onResume can replay it after login.
            pending = parsed
            updateState { copy(awaitingLogin = true) }
            poseEffect(ScanEffect.ShowToast("\u8bf7\u5148\u767b\u5f55"))
            poseEffect(ScanEffect.NavigateToLogin)
            return
        }
        proceed(parsed)
    }

    companion object {
        private const val RESULT_GRACE_MS = 1500L
    }
}
