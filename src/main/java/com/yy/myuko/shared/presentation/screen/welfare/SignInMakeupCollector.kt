package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.presentation.ad.AdTaskFailureKind
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/**
 * Maps each [AdTaskOutcome] of the make-up sign-in ad task: a watched ad hands its nonce back to
 * the page, which then makes up [targetDay]; other outcomes only tell the user, as long as the
 * request's owner and date are still current.
 */
internal class SignInMakeupCollector(
    private val viewModel: WelfareViewModel,
    private val requestOwnerKey: String,
    private val targetDay: Int,
    private val requestDate: LocalDate,
) : FlowCollector<AdTaskOutcome> {
    override suspend fun emit(value: AdTaskOutcome) {
        if (!viewModel.isCurrentSignInCalendarRequest(requestOwnerKey, requestDate)) return
        when (value) {
            is AdTaskOutcome.Watched ->
                viewModel.performMakeupCheckIn(targetDay, requestOwnerKey, value.nonce, requestDate)
            is AdTaskOutcome.Granted -> viewModel.refreshAfterAction()
            is AdTaskOutcome.Pending ->
                viewModel.poseEffect(WelfareEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
            is AdTaskOutcome.TimedOut ->
                viewModel.poseEffect(WelfareEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
            is AdTaskOutcome.Failed -> viewModel.poseEffect(
                if (value.kind == AdTaskFailureKind.ServerRejected) {
                    WelfareEffect.ShowServerReason(value.message)
                } else {
                    WelfareEffect.ShowMessage(watchAdFailedToastText(value.message))
                },
            )
            AdTaskOutcome.Abandoned, AdTaskOutcome.GuestWatched -> Unit
        }
    }
}
