package com.yy.myuko.shared.presentation.screen.scan

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanHandler
import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanOutcome
import com.yy.myuko.shared.domain.pcscan.error.PcScanError
import com.yy.myuko.shared.domain.pcscan.error.notice
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 按场景的失败文案。 */
internal fun confirmFailedText(scene: PcScanScene): String = when (scene) {
    PcScanScene.Login -> "登录失败，请重新扫码"
    PcScanScene.Unlock -> "电脑端解锁失败，请重新扫码"
    PcScanScene.AdUnlock -> "领取失败，请重新扫码"
    PcScanScene.CoinExchange -> "兑换失败，请重新扫码"
}

internal fun confirmSuccessText(scene: PcScanScene): String = when (scene) {
    PcScanScene.Login -> "登录成功"
    PcScanScene.Unlock -> "已为电脑端解锁"
    PcScanScene.AdUnlock -> "已为电脑端发放奖励"
    PcScanScene.CoinExchange -> "兑换成功"
}

/** 广告场景结果 → 文案。 */
internal fun adFailedText(outcome: PcAdUnlockScanOutcome): String = when (outcome) {
    PcAdUnlockScanOutcome.AdLoadFailed -> "广告加载失败，请稍后再试"
    is PcAdUnlockScanOutcome.AdRejected -> outcome.message.ifBlank { "广告加载失败，请稍后再试" }
    PcAdUnlockScanOutcome.TooFrequent -> "操作太频繁，请稍后再试"
    PcAdUnlockScanOutcome.DailyLimit -> "今日观看次数已达上限，请明天再来"
    else -> "未看完广告，电脑端未获得奖励"
}

/**
 * 返回 entryNow + nowNow − pcCodeTime，不小于 0；pcCodeTime 或 nowNow 缺失时返回 0。
 */
fun pcScanCodeAgeAtEntry(pcCodeTime: Long?, entryNow: Long, nowNow: Long?): Long {
    // Either missing value yields age 0 instead of a partial sum.
    if (pcCodeTime == null || nowNow == null) return 0
    // Example: pcCodeTime 1000, entryNow 200, nowNow 900 gives 100; a negative sum clamps to 0.
    return (entryNow + nowNow - pcCodeTime).coerceAtLeast(0)
}

/*
 * Drives the phone-side confirmation page for a code scanned from a PC: it confirms or rejects the
 * pending login, shows the account, and marks the code expired once its five-minute life runs out.
 * Button and dialog handlers all go through submit, which allows one request at a time using
 * state.submitting and sends each result to onConfirmResult, onRejectResult or onAdRewardOutcome.
 * Those handlers either set a dialog in state or post toast and navigation effects. In the
 * AdUnlock scene, a successful confirm leads into the ad-watch-and-report flow. Three private
 * flags decide what rejectOnLeave sends when the user leaves, so a report is re-sent and a login
 * is rejected at most once.
 */
/**
 * 扫码确认页的 [AbsMvvmViewModel] 子类：手机确认 / 取消电脑端的登录、展示账号信息，
 * 二维码 5 分钟有效期到时标记过期。
 *
 * 确认 / 取消两个登录调用以函数参数传入，ViewModel 只负责在恰当时机发出它们。
 */
class ScanLoginConfirmViewModel(
    // scanCode 是本页的目的地参数，confirmLogin / rejectLogin 是两个登录调用。
    private val scanCode: String,
    private val confirmLogin: suspend (String) -> Either<PcScanError, Unit>,
    private val rejectLogin: suspend (String) -> Either<PcScanError, Unit>,
    // 离开页面时拒绝本条 pending 登录用的调用。
    // Fire-and-forget：离页要立即响应，不等这条请求的结果。
    private val rejectDetached: (String) -> Unit = {},
    /** 入页时二维码已同步过多久（毫秒）；超过 5 分钟直接按已过期算。 */
    ageMillis: Long = 0,
    /** 待登录的账号信息，可为 null。 */
    account: ScanLoginAccount? = null,
    /** 计时用的时钟，默认系统单调时钟。 */
    timeSource: TimeSource = TimeSource.Monotonic,
    /**
     * 本码的场景，默认 [PcScanScene.Login]。决定确认后是否走广告解锁，以及成功 / 失败
     * toast 文案。
     */
    private val scene: PcScanScene = PcScanScene.Login,
    /**
     * 广告解锁的看广告 + 上报流程；非广告解锁场景为 null。
     */
    private val adRewardHandler: PcAdUnlockScanHandler? = null,
    /**
     * 广告解锁未完成时主动拒绝本条 pending 登录用的调用；默认不做任何事。
     */
    private val rejectAdNotCompleted: suspend (String) -> Either<PcScanError, Unit> =
        { Either.Right(Unit) },
    /**
     * 广告解锁上报失败后离开页面时，用 scanCode + rewardNonce 重试上报。默认不做任何事。
     */
    private val reportDetached: (String, String) -> Unit = { _, _ -> },
    /**
     * 广告加载失败待重试时离开页面，用它主动拒绝本条登录。默认不做任何事。
     */
    private val rejectAdNotCompletedDetached: (String) -> Unit = {},
    /**
     * 为 true 时广告解锁不可用：确认时先主动拒绝本条登录，提示「这个功能暂未开放」并返回
     * 扫码页。
     */
    private val taskRewardSlotWithheld: () -> Boolean = { false },
) : AbsMvvmViewModel<ScanLoginConfirmUiState, ScanLoginConfirmEffect>() {

    // Negative ages are clamped to zero, so an age of -2000 counts as 0 and the code still gets
    // exactly 300_000 ms, not more.
    private val ageAtEntryMillis: Long = ageMillis.coerceAtLeast(0L)

    // Taken at construction; the expiry timer adds its elapsed time to ageAtEntryMillis to find
    // how much of the five minutes is left.
    private val enteredAt: TimeMark = timeSource.markNow()

    // 入页时二维码已过 5 分钟即按过期处理。
    override val initialState: ScanLoginConfirmUiState = ScanLoginConfirmUiState(
        expired = ageAtEntryMillis >= 300_000L,
        account = account,
    )

    // Property initializers run in declaration order, so this block must stay below initialState,
    // ageAtEntryMillis and enteredAt, which it reads.
    init {
        // 入页时未过期才启动到期定时器。
        if (!initialState.expired) {
            // The loop recomputes the remaining time after every delay and only exits once it is
            // zero or less. Example: age 120_000 and elapsed 0 gives 180_000; after that delay,
            // elapsed is about 180_000, remaining is ≤ 0, and the loop breaks. If the delay wakes
            // early, it simply waits again for whatever is left.
            viewModelScope.launch {
                // 扣掉入页前已过的时间，等到 5 分钟有效期结束。
                while (true) {
                    val remainingMillis = 300_000L -
                        ageAtEntryMillis - enteredAt.elapsedNow().inWholeMilliseconds
                    if (remainingMillis <= 0L) break
                    delay(remainingMillis)
                }
                // This only changes state and posts no effect; onConfirmClick reads the flag to
                // refuse further confirms, and onAdRewardOutcome reads it to decide how
                // AdLoadFailed is handled.
                updateState { copy(expired = true) }
            }
        }
    }

    /** 本页是否已经发出过主动拒绝 pending 登录的调用，保证一页只拒一次。 */
    private var rejectSent = false

    /**
     * 广告解锁上报因网络失败未送达时的 rewardNonce。非 null 时离开页面要用 [reportDetached]
     * 补发这条上报；null 表示没有待补的上报。
     */
    private var pendingRewardNonce: String? = null

    /**
     * 广告没加载出来且码未过期时置位：下次点确认直接重试看广告；离开页面时主动拒绝本条登录。
     */
    private var adRetryPending = false

    /** 处理广告解锁流程的结果。 */
    private suspend fun onAdRewardOutcome(outcome: PcAdUnlockScanOutcome) {
        // 除上报网络失败外，旧的待补 nonce 都作废；网络失败分支下面会重新记下。
        if (outcome !is PcAdUnlockScanOutcome.ReportNetworkFailed) pendingRewardNonce = null
        // The first matching branch wins, so the guarded AdLoadFailed branch must stay above the
        // general list that also names AdLoadFailed; otherwise a still-valid code could never be
        // retried.
        when (outcome) {
            // 电脑端已解锁：成功 toast，回「我的」。
            PcAdUnlockScanOutcome.Unlocked -> {
                // The toast text is the same as confirmSuccessText(PcScanScene.AdUnlock), and
                // ExitToMe is posted after the toast.
                poseEffect(ScanLoginConfirmEffect.ShowToast("已为电脑端发放奖励", success = true))
                poseEffect(ScanLoginConfirmEffect.ExitToMe)
            }
            // 上报没到服务器：记下 nonce，弹网络异常弹窗，重试走补报。
            is PcAdUnlockScanOutcome.ReportNetworkFailed -> {
                // The nonce is kept for two uses: a Report retry from the dialog sends it through
                // retryReport, and leaving the page sends it through reportDetached.
                pendingRewardNonce = outcome.rewardNonce
                updateState {
                    copy(dialog = ScanLoginConfirmDialog.NetworkFailure(ScanLoginSubmit.Report))
                }
            }
            // 码已过期：弹过期弹窗。
            PcAdUnlockScanOutcome.Expired -> {
                updateState { copy(dialog = ScanLoginConfirmDialog.Expired) }
            }
            // 广告没加载出来且码未过期：记下待重试，下次点确认再看广告。
            PcAdUnlockScanOutcome.AdLoadFailed if !state.value.expired -> {
                // The login has already been confirmed at this point, so the next Confirm in
                // submit skips confirmLogin and calls watchThenReport directly. If the user leaves
                // instead, rejectOnLeave rejects the login.
                adRetryPending = true
                poseEffect(ScanLoginConfirmEffect.ShowToast("暂无可看的广告，请稍后再试"))
            }
            // 没看完 / 被拒 / 太频繁 / 达上限（以及码已过期时的加载失败）：主动拒绝本条登录，
            // 提示后返回扫码页。
            PcAdUnlockScanOutcome.NotWatched,
            PcAdUnlockScanOutcome.AdLoadFailed,
            is PcAdUnlockScanOutcome.AdRejected,
            PcAdUnlockScanOutcome.TooFrequent,
            PcAdUnlockScanOutcome.DailyLimit,
            -> {
                // The Either returned here is not inspected; the toast and BackToScan are posted
                // whatever it holds.
                rejectAdNotCompleted(scanCode)
                // When the code has expired, AdLoadFailed reaches this branch, and adFailedText
                // gives it the same "no ad available" text used by the retry branch.
                poseEffect(ScanLoginConfirmEffect.ShowToast(adFailedText(outcome)))
                poseEffect(ScanLoginConfirmEffect.BackToScan)
            }
            // 账号不符：提示后返回扫码页。
            PcAdUnlockScanOutcome.AccountMismatch -> {
                // The mismatch text here differs from the WrongAccount text used for confirm
                // errors.
                poseEffect(ScanLoginConfirmEffect.ShowToast("请使用电脑上已登录的同一账号扫码"))
                poseEffect(ScanLoginConfirmEffect.BackToScan)
            }
            PcAdUnlockScanOutcome.NotAvailable -> {
                // The same text and navigation are used for PcScanError.NotAvailable in
                // onConfirmResult.
                poseEffect(ScanLoginConfirmEffect.ShowToast("当前版本暂不支持该二维码"))
                poseEffect(ScanLoginConfirmEffect.BackToScan)
            }
            // 解锁失败 / 无法识别 / 查询网络失败：提示后返回扫码页。
            PcAdUnlockScanOutcome.UnlockFailed,
            PcAdUnlockScanOutcome.Unrecognized,
            PcAdUnlockScanOutcome.QueryNetworkFailed,
            -> {
                // These three outcomes share the else text of adFailedText but are listed here
                // explicitly.
                poseEffect(ScanLoginConfirmEffect.ShowToast("领取失败，请重新扫码"))
                poseEffect(ScanLoginConfirmEffect.BackToScan)
            }
        }
    }

    /** 确认登录的结果：成功离开 / 网络失败弹窗 / 其他错误提示或弹窗。 */
    private fun onConfirmResult(result: Either<PcScanError, Unit>) {
        // On success, a scene-specific toast is posted first and then ExitToMe. Every error either
        // sets a dialog, keeping the user on the page, or posts a toast plus BackToScan.
        result.fold(
            ifRight = { poseEffect(ScanLoginConfirmEffect.ShowToast(confirmSuccessText(scene), success = true)); poseEffect(ScanLoginConfirmEffect.ExitToMe) },
            ifLeft = { error ->
                when (error) {
                    // 网络失败：弹网络异常弹窗，重试时再次确认。
                    PcScanError.Network -> updateState {
                        // Storing Confirm as the retry action lets onDialogRetry call
                        // submit(Confirm) again, which repeats the same branch logic, including
                        // the ad-retry check.
                        copy(dialog = ScanLoginConfirmDialog.NetworkFailure(ScanLoginSubmit.Confirm))
                    }
                    // 码已过期：弹过期弹窗。
                    PcScanError.Expired -> updateState {
                        copy(dialog = ScanLoginConfirmDialog.Expired)
                    }
                    // 登录被拒绝：按场景提示后返回扫码页。
                    PcScanError.Rejected -> {
                        poseEffect(ScanLoginConfirmEffect.ShowToast(confirmFailedText(scene)))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    }
                    // 场景被拒：提示原因后返回扫码页。
                    is PcScanError.SceneRefused -> {
                        poseEffect(ScanLoginConfirmEffect.ShowToast(sceneRefusedText(error)))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    }
                    PcScanError.NotAvailable -> {
                        poseEffect(ScanLoginConfirmEffect.ShowToast("当前版本暂不支持该二维码"))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    }
                    // 账号不一致：提示后返回扫码页。
                    PcScanError.WrongAccount -> {
                        poseEffect(ScanLoginConfirmEffect.ShowToast("请用扫码的账号确认"))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    }
                    PcScanError.ScannedByOther -> {
                        poseEffect(ScanLoginConfirmEffect.ShowToast("该二维码已被其他账号扫描"))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    }
                    // 设备数已满：弹窗提示，可去设备管理。
                    is PcScanError.DeviceLimit -> updateState {
                        // A blank server message falls back to the built-in device-management
                        // hint; any non-blank message is shown as given.
                        copy(
                            dialog = ScanLoginConfirmDialog.DeviceLimit(
                                message = error.message.ifBlank { "请先在「设备管理」中移除不用的设备，再重新扫码登录" },
                            ),
                        )
                    }
                    // 账号被封禁：弹窗显示对应的标题和说明。
                    is PcScanError.AccountBlocked -> {
                        // Title and message both come from the error's notice(), so this dialog
                        // shows no text of its own.
                        val notice = error.notice()
                        updateState {
                            copy(
                                dialog = ScanLoginConfirmDialog.AccountBlocked(
                                    title = notice.title,
                                    message = notice.message,
                                ),
                            )
                        }
                    }
                }
            },
        )
    }

    /** 取消登录的结果：网络失败弹窗以便重试，其余一律离开本页。 */
    private fun onRejectResult(result: Either<PcScanError, Unit>) {
        // Apart from Network, every result leaves through ExitToMe, including Expired and success.
        // Only a network failure keeps the page open, with a Reject retry.
        result.fold(
            ifRight = { poseEffect(ScanLoginConfirmEffect.ExitToMe) },
            ifLeft = { error ->
                when (error) {
                    PcScanError.Network -> updateState {
                        copy(dialog = ScanLoginConfirmDialog.NetworkFailure(ScanLoginSubmit.Reject))
                    }
                    PcScanError.Expired,
                    PcScanError.Rejected,
                    PcScanError.NotAvailable,
                    is PcScanError.DeviceLimit,
                    is PcScanError.AccountBlocked,
                    is PcScanError.SceneRefused,
                    PcScanError.WrongAccount,
                    PcScanError.ScannedByOther,
                    -> poseEffect(ScanLoginConfirmEffect.ExitToMe)
                }
            },
        )
    }

    /**
     * 离开本页时收尾：补发待补的上报、拒绝待重试广告的登录，再拒绝本条 pending 登录
     * （Fire-and-forget，每页只拒一次）。
     */
    private fun rejectOnLeave() {
        // The nonce is cleared before reportDetached is called, so a second leave path (for
        // example, dismissing a dialog after pressing back) does not send the report again.
        pendingRewardNonce?.let {
            pendingRewardNonce = null
            reportDetached(scanCode, it)
        }
        // 广告加载失败待重试的码：离页时主动拒绝。
        if (adRetryPending) {
            // The flag is cleared first for the same reason, so the detached reject for a pending
            // ad retry is sent at most once.
            adRetryPending = false
            rejectAdNotCompletedDetached(scanCode)
        }
        // rejectSent is already true after a Reject submit, a confirmed AdUnlock login, or the
        // withheld-slot path, so those cases skip the plain detached reject.
        if (rejectSent) return
        rejectSent = true
        rejectDetached(scanCode)
    }

    /**
     * 发出 [action] 对应的调用。state 中 submitting 非 null 期间不可重复提交。
     */
    private fun submit(action: ScanLoginSubmit) {
        // submitting is set synchronously before the coroutine starts, so a second tap arriving
        // before the first request finishes is dropped. Clearing dialog here also closes the
        // network dialog whenever a retry begins.
        if (state.value.submitting != null) return
        updateState { copy(submitting = action, dialog = null) }
        // The finally block resets submitting even if the call throws or the coroutine is
        // cancelled, which unblocks onBack and later submits.
        viewModelScope.launch {
            try {
                when (action) {
                    // 上次广告没加载出来：直接重试看广告。
                    ScanLoginSubmit.Confirm -> if (adRetryPending && adRewardHandler != null) {
                        // The flag is cleared before the retry; if the ad fails to load again,
                        // onAdRewardOutcome sets it back.
                        adRetryPending = false
                        onAdRewardOutcome(adRewardHandler.watchThenReport(scanCode))
                    } else if (
                        scene == PcScanScene.AdUnlock && adRewardHandler != null &&
                        taskRewardSlotWithheld()
                    ) {
                        // 广告解锁暂不可用：先主动拒绝本条登录，再提示并返回扫码页。
                        rejectSent = true
                        // This result is not inspected; the toast and BackToScan follow
                        // regardless.
                        rejectLogin(scanCode)
                        poseEffect(ScanLoginConfirmEffect.ShowToast("这个功能暂未开放"))
                        poseEffect(ScanLoginConfirmEffect.BackToScan)
                    } else {
                        // In the AdUnlock scene, only a Right result moves on to the ad flow. A
                        // Left still goes through onConfirmResult, where Rejected shows
                        // confirmFailedText(AdUnlock).
                        val result = confirmLogin(scanCode)
                        // 广告解锁：登录确认成功后才看广告并上报。
                        if (scene == PcScanScene.AdUnlock && adRewardHandler != null &&
                            result.isRight()
                        ) {
                            // 登录已确认，离页时不再拒绝。
                            rejectSent = true
                            // rejectSent is set before the ad flow, so leaving during or after it
                            // never rejects a login that has already been confirmed.
                            onAdRewardOutcome(adRewardHandler.watchThenReport(scanCode))
                        } else {
                            onConfirmResult(result)
                        }
                    }
                    // rejectSent is set before the call returns, so even a network failure here is
                    // never followed by a second detached reject.
                    ScanLoginSubmit.Reject -> {
                        // 发出即视为已拒，离页时不再重复拒绝。
                        rejectSent = true
                        // 网络失败弹窗重试，其余结果都离开本页。
                        onRejectResult(rejectLogin(scanCode))
                    }
                    // 补发之前没送达的上报。
                    ScanLoginSubmit.Report -> {
                        // The nonce is copied into a local value so the null check and the call
                        // use the same value.
                        val nonce = pendingRewardNonce
                        if (nonce != null && adRewardHandler != null) {
                            // The retry outcome goes through the same handler, so another
                            // ReportNetworkFailed stores the nonce again and shows the dialog once
                            // more.
                            onAdRewardOutcome(adRewardHandler.retryReport(scanCode, nonce))
                        } else {
                            // 没有待补的上报：返回扫码页。
                            poseEffect(ScanLoginConfirmEffect.BackToScan)
                        }
                    }
                }
            } finally {
                // Only submitting is cleared here; any dialog or effect set during the request
                // stays in place.
                updateState { copy(submitting = null) }
            }
        }
    }

    // Unlike confirm, cancel has no expiry check, so an expired code can still be rejected
    // explicitly.
    fun onCancelClick() = submit(ScanLoginSubmit.Reject)

    fun onConfirmClick() {
        // 码已过期时不再发确认请求。
        if (state.value.expired) return
        // submit can still drop the call if another request is in flight.
        submit(ScanLoginSubmit.Confirm)
    }

    // The effect is posted only after rejectOnLeave has sent its detached calls.
    fun onBack() {
        // 提交在途时不允许返回，以免离页的拒绝与进行中的请求冲突。
        if (state.value.submitting != null) return
        rejectOnLeave()
        poseEffect(ScanLoginConfirmEffect.BackToScan)
    }

    /** 网络失败弹窗的重试：重新发出失败的那次提交。 */
    fun onDialogRetry() {
        // Only a NetworkFailure dialog carries a retry action; with any other dialog, or none,
        // nothing happens.
        val failedAction = (state.value.dialog as? ScanLoginConfirmDialog.NetworkFailure)?.retry ?: return
        submit(failedAction)
    }

    /**
     * 关闭弹窗并返回扫码页；关闭的是网络失败弹窗时按离开页面收尾。
     */
    fun onDialogDismiss() {
        // If no dialog is shown, nothing happens and no navigation is posted.
        val dialog = state.value.dialog ?: return
        updateState { copy(dialog = null) }
        // Only the network dialog triggers leave cleanup. Dismissing the Expired, DeviceLimit or
        // AccountBlocked dialog goes back without sending a detached reject or report.
        if (dialog is ScanLoginConfirmDialog.NetworkFailure) rejectOnLeave()
        poseEffect(ScanLoginConfirmEffect.BackToScan)
    }

    /** 设备数已满弹窗的「管理设备」：关弹窗并打开设备管理页。 */
    fun onDeviceManageClick() {
        // The guard ensures this only acts while the device-limit dialog is shown, so a stray
        // click posts nothing.
        if (state.value.dialog !is ScanLoginConfirmDialog.DeviceLimit) return
        updateState { copy(dialog = null) }
        poseEffect(ScanLoginConfirmEffect.OpenDeviceManage)
    }
}
