/*
 * A single collector instance handles the whole outcome stream for one owner key and date, so its
 * settling-notice flag carries over between emissions. An emission is dropped unless the view
 * model still treats this owner and date as current. Every branch except Pending clears
 * isAdLoading before it checks for a live double context, so the loading indicator stops even when
 * that context is gone.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.presentation.ad.AdTaskFailureKind
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/**
 * Maps each [AdTaskOutcome] of the sign-in double ad task to UI state, effects and
 * daily bonus status requests, as long as the request context is still current.
 */
// ── Sign-in double ad flow ───────────────
internal class SignInDoubleCollector(
    private val viewModel: WelfareViewModel,
    private val requestOwnerKey: String,
    private val requestDate: LocalDate,
) : FlowCollector<AdTaskOutcome> {
    /**
     * Set once Pending or TimedOut has shown the settling message. A later Granted reads it to
     * decide whether the status request should notify.
     */
    private var settlingNoticeShown = false

    override suspend fun emit(value: AdTaskOutcome) {
        if (!viewModel.isCurrentSignInDoubleContext(requestOwnerKey, requestDate)) return
        // Read once on arrival, so the Granted branch checks the context as it was before its own
        // loading update.
        val hasCurrentDoubleContext = hasSignInDoubleContext(viewModel.state.value)
        when (value) {
            is AdTaskOutcome.Pending -> {
                // Pending is the only outcome that leaves isAdLoading as it is.
                if (!hasCurrentDoubleContext) return
                viewModel.updateState { it.copy(signInDoubleStatus = SignInDoubleStatus.Processing) }
                // Uses a fixed settling text when the outcome carries no message.
                viewModel.poseEffect(WelfareEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
                settlingNoticeShown = true
                viewModel.launchDailyBonusStatusRequest(
                    ownerKey = requestOwnerKey,
                    date = requestDate,
                    preserveProcessing = true,
                    notifyWhenGranted = false,
                )
            }

            is AdTaskOutcome.Granted -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
                if (!hasCurrentDoubleContext) return
                // A status that has already reached Granted is not pushed back to Processing.
                if (viewModel.state.value.signInDoubleStatus != SignInDoubleStatus.Granted) {
                    viewModel.updateState { it.copy(signInDoubleStatus = SignInDoubleStatus.Processing) }
                }
                // Example: Pending followed by Granted sets the flag at Pending, so this request
                // passes notifyWhenGranted false; a Granted with no earlier Pending or TimedOut
                // passes true.
                viewModel.launchDailyBonusStatusRequest(
                    ownerKey = requestOwnerKey,
                    date = requestDate,
                    preserveProcessing = true,
                    notifyWhenGranted = !settlingNoticeShown,
                )
            }

            is AdTaskOutcome.TimedOut -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
                if (!hasCurrentDoubleContext) return
                viewModel.updateState { it.copy(signInDoubleStatus = SignInDoubleStatus.Processing) }
                settlingNoticeShown = true
                viewModel.launchDailyBonusStatusRequest(
                    ownerKey = requestOwnerKey,
                    date = requestDate,
                    preserveProcessing = true,
                    notifyWhenGranted = false,
                )
                // Unlike Pending, this branch launches the request before it posts the message.
                viewModel.poseEffect(WelfareEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
            }

            is AdTaskOutcome.Failed -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
                if (!hasCurrentDoubleContext) return
                // Uses the default preserve and notify options and does not touch
                // signInDoubleStatus.
                viewModel.launchDailyBonusStatusRequest(
                    ownerKey = requestOwnerKey,
                    date = requestDate,
                )
                // Server rejections get the server-reason effect; any other failure kind shows a
                // plain message.
                viewModel.poseEffect(
                    if (value.kind == AdTaskFailureKind.ServerRejected) {
                        WelfareEffect.ShowServerReason(value.message)
                    } else {
                        WelfareEffect.ShowMessage(value.message)
                    }
                )
            }

            // Refreshes the status without showing any message.
            AdTaskOutcome.Abandoned -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
                if (!hasCurrentDoubleContext) return
                viewModel.launchDailyBonusStatusRequest(
                    ownerKey = requestOwnerKey,
                    date = requestDate,
                )
            }

            is AdTaskOutcome.Watched -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
            }
            AdTaskOutcome.GuestWatched -> {
                viewModel.updateState { it.copy(isAdLoading = false) }
            }
        }
    }
}
