/*
 * Builds the PC scan-login view models by resolving dependencies from Koin and passing use-case
 * functions in as callbacks. scan() builds the scanner model, and loginConfirm() builds the
 * confirm model for a scanned code. For the ad-unlock scene, loginConfirm() also creates an ad
 * reward handler. Reject, ad-not-completed and report-retry requests that run after the page is
 * left are launched in leaveScope. Its SupervisorJob keeps one failed request from cancelling the
 * others.
 */
package com.yy.myuko.shared.presentation.screen.scan

import arrow.core.Either

import com.yy.myuko.api.secure.ServerClockOffset
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.pcscan.api.PcScanDebugAdMode
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanOutcome
import com.yy.myuko.shared.domain.pcscan.PcScanExternalLink
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import com.yy.myuko.shared.domain.pcscan.usecase.PcAdUnlockUseCase
import com.yy.myuko.shared.domain.pcscan.usecase.PcScanLoginUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.isTaskRewardWithheldNow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * PC 扫码端 ViewModel 装配工厂。
 */
object ScanViewModels : KoinComponent {

    /** 离开页面后仍需完成的拒绝/上报请求在此作用域内执行，不随页面取消。 */
    private val leaveScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun scan(): ScanViewModel {
        val authRepo = get<AuthRepository>()
        val useCase = get<PcScanLoginUseCase>()
        // A non-null code is logged and passed as externalPayload; null leaves the scanner without
        // a preset payload.
        val externalCode = PcScanExternalLink.take()?.also {
            scanLoginLog.d { "扫码页由外部链接拉起: source=external" }
        }
        // A missing, empty or whitespace-only appId becomes null; for example "  " trims to "" and
        // is dropped.
        val appId = MyukoBuildConfig.properties["api.security.appId"]?.trim()?.takeIf { it.isNotEmpty() }
        return ScanViewModel(
            isLoggedIn = { authRepo.loginState.value is LoginState.LoggedIn },
            queryLoginCode = useCase::parseAndPrepareConfirm,
            externalPayload = externalCode,
            ownAppId = appId,
        )
    }

    fun loginConfirm(
        scanCode: String,
        rawScanContent: String?,
        scene: PcScanScene,
    ): ScanLoginConfirmViewModel {
        val useCase = get<PcScanLoginUseCase>()
        // Only the AdUnlock scene gets a handler; for every other scene it is null, so
        // reportDetached below does nothing.
        val adRewardScanHandler = if (scene == PcScanScene.AdUnlock) adRewardHandler() else null
        // A state that is not LoggedIn casts to null, so no profile lookup runs and the confirm
        // model gets no account.
        val loginState = get<AuthRepository>().loginState.value as? LoginState.LoggedIn
        val profile = loginState?.userId?.let { get<ProfileRepository>().cachedProfileOf(it) }
        // The code's age is computed once, at construction, from the creation time in the raw
        // content, the local clock and the server clock offset.
        return ScanLoginConfirmViewModel(
            scanCode,
            useCase::confirm,
            useCase::reject,
            { key ->
                leaveScope.launch {
                    val reject = useCase.reject(key)
                    // A failed reject on leave is only logged; it is not retried.
                    if (reject.isLeft()) {
                        scanLoginLog.w { "reject on leave failed: ${(reject as Either.Left).value}" }
                    }
                }
            },
            pcScanCodeAgeAtEntry(
                pcScanCreatedAtMillis(rawScanContent),
                currentTimeMillis(),
                ServerClockOffset.offsetMs,
            ),
            profile?.let { ScanLoginAccount(it.name, it.avatar) },
            scene = scene,
            adRewardHandler = adRewardScanHandler,
            rejectAdNotCompleted = useCase::rejectAdNotCompleted,
            reportDetached = { key, nonce ->
                if (adRewardScanHandler != null) {
                    leaveScope.launch {
                        val outcome = adRewardScanHandler.retryReport(key, nonce)
                        // The retried report is logged for any outcome other than Unlocked.
                        if (outcome != PcAdUnlockScanOutcome.Unlocked) {
                            scanLoginLog.w { "report on leave: $outcome" }
                        }
                    }
                }
            },
            rejectAdNotCompletedDetached = { key ->
                leaveScope.launch {
                    val finish = useCase.rejectAdNotCompleted(key)
                    if (finish.isLeft()) {
                        // As with reject, a failed ad-not-completed request on leave is only
                        // logged.
                        scanLoginLog.w { "ad_not_completed on leave failed: ${(finish as Either.Left).value}" }
                    }
                }
            },
            taskRewardSlotWithheld = {
                isTaskRewardWithheldNow(
                    getKoin().getOrNull<AdvertisingState>(),
                    getKoin().getOrNull<TaskRewardSlotMemo>(),
                )
            },
        )
    }

    /**
     * The debug mode is read each time a handler is built. A non-null mode swaps the real reward
     * run for fakeOutcomes, while the unlock use case stays the same.
     */
    private fun adRewardHandler(): AdRewardPcAdUnlockScanHandler {
        val fakeMode = PcScanDebugAdMode.read()
        val rewardRunner = get<AdTaskRewardRunner>()
        return AdRewardPcAdUnlockScanHandler(
            get<PcAdUnlockUseCase>(),
            if (fakeMode != null) {
                { fakeOutcomes(fakeMode) }
            } else {
                { rewardRunner.run(AdTaskCode.PcScanAdUnlock) }
            },
        )
    }

}
