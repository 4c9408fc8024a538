/*
 * Shows the ad-free incentive as a queued dialog and reports how it ended. show checks that ads
 * can run and that the frequency controller allows a prompt. It counts the show, queues a Prompt
 * through request, and counts a refusal afterwards. Overlay renders the dialog for a queued
 * prompt. Refusing completes at once. Supporting hides the dialog, runs the privilege supply
 * reward task, and completes with the task's last outcome.
 */
package com.yy.myuko.shared.presentation.component.adfree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.overlay.QueueOverlay
import com.yy.myuko.shared.domain.ad.AdInitStatus
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 免广告激励弹窗 Overlay：[show] 在频控（[AdFreeIncentiveFrequencyController]）放行且广告可用时弹出，
 * 「支持一下」经 [launchSession] 跑特权补给的激励广告任务，拒绝计入冷却；返回弹窗的结局。
 */
class AdFreeIncentiveOverlay(
    private val controller: AdFreeIncentiveFrequencyController,
    private val launchSession: AdTaskRewardRunner,
    private val sdkReadyGate: AdSdkReadyGate,
    private val advertisingState: AdvertisingState?,
) : QueueOverlay<AdFreeIncentiveOverlay.Prompt, AdFreeIncentiveDialogResult>() {
    /** One prompt on [page] with its [config]. */
    data class Prompt(val page: String, val config: PrivilegeSupplyConfig)

    private val log = logger("AdFreeIncentiveOverlay")

    override val timeoutResult: AdFreeIncentiveDialogResult = AdFreeIncentiveDialogResult.Aborted

    /** The ad task may run for minutes; 1 800 000 ms is 30 minutes. */
    override val timeoutMs: Long = 1_800_000L

    override val zIndex: Int = 10

    /** Prompts on [page] when allowed and returns how the prompt ended. */
    suspend fun show(page: String): AdFreeIncentiveDialogResult {
        // initStatus is read once here. A null advertisingState leaves status null, which passes
        // both status checks, so only the SDK gate decides.
        val status = advertisingState?.initStatus?.value
        if (!sdkReadyGate.isSupported() || status == AdInitStatus.Unsupported || status == AdInitStatus.Unavailable) {
            log.d { "ad free incentive not shown page=$page reason=ads_unavailable status=$status" }
            return AdFreeIncentiveDialogResult.NotShown
        }
        // A null config means some frequency gate failed; the controller has already logged the
        // reason.
        val config = controller.configFor(page) ?: return AdFreeIncentiveDialogResult.NotShown
        // The show is counted before the prompt is queued, so it counts toward the daily cap even
        // if the prompt ends Aborted.
        controller.recordShown()
        val result = request(Prompt(page, config))
        // Only an explicit refusal starts the cooldown; Aborted and Completed results leave it
        // untouched.
        if (result == AdFreeIncentiveDialogResult.Refused) controller.recordRefused()
        log.i { "ad free incentive finished page=$page result=$result" }
        return result
    }

    @Composable
    override fun Overlay(event: Prompt, onComplete: (AdFreeIncentiveDialogResult) -> Unit) {
        // Stays true from the support click until the ad task ends; the dialog hides meanwhile.
        var requestingAd by remember(event) { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        ConfirmDialog(
            visible = !requestingAd,
            message = "看一段视频广告，免费领取 ${event.config.rewardDurationMinutes} 分钟${event.config.rewardLevelName ?: "会员"}",
            onDismiss = { if (!requestingAd) onComplete(AdFreeIncentiveDialogResult.Refused) },
            onConfirm = {
                if (!requestingAd) {
                    // This is set before the launch, so a second tap on confirm does nothing while
                    // the task runs, and onDismiss stops reporting Refused.
                    requestingAd = true
                    scope.launch {
                        // Stays Aborted if the task emits nothing or fails; otherwise the last outcome wins.
                        var result: AdFreeIncentiveDialogResult = AdFreeIncentiveDialogResult.Aborted
                        try {
                            // collect keeps overwriting result, so several outcomes leave only the
                            // last one.
                            launchSession.run(PrivilegeSupplyConfig.TASK_CODE).collect { outcome ->
                                result = AdFreeIncentiveDialogResult.Completed(outcome)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown rather than logged as a task failure; the
                            // finally block below still reports the result held so far.
                            throw e
                        } catch (e: Exception) {
                            log.i { "ad free incentive task failed page=${event.page} error=${e.message}" }
                        } finally {
                            // This runs on normal completion, on a caught failure and on
                            // cancellation alike, so the prompt is completed from this path in
                            // each case.
                            onComplete(result)
                        }
                    }
                }
            },
            confirmText = "支持一下",
        )
    }
}
