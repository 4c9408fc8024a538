/*
 * Turns dialog actions into one rewarded-ad run and a single final result effect. A support click
 * sets isRequestingAd, then a coroutine runs the ad task for the privilege task code and refreshes
 * membership if the task emitted any result. It then clears the flag and emits Finished. A refuse
 * click emits Finished with Refused at once.
 */
package com.yy.myuko.shared.presentation.component.adfree

import androidx.lifecycle.viewModelScope
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdFreeIncentiveViewModel : AbsMviViewModel<AdFreeIncentiveState, Any, AdFreeIncentiveEffect>(), KoinComponent {

    private val adTaskRewardRunner: AdTaskRewardRunner by inject()
    private val refreshMembership: RefreshMembershipUseCase by inject()

    override val initialState: AdFreeIncentiveState = AdFreeIncentiveState()

    init {
        val onSupportClicked: suspend (AdFreeIncentiveAction.SupportClicked) -> Unit = {
            // Ignore repeated clicks while an ad request is already running
            if (!state.value.isRequestingAd) {
                updateState { copy(isRequestingAd = true) }
                // The flag is set before launching, so a second click arriving before the
                // coroutine starts is already ignored.
                viewModelScope.launch {
                    runAdFreeTask()
                }
            }
        }
        // The cast relies on each handler being looked up only by its own action class.
        @Suppress("UNCHECKED_CAST")
        actionHandlers[AdFreeIncentiveAction.SupportClicked::class] = onSupportClicked as suspend (Any) -> Unit

        val onRefuseClicked: suspend (AdFreeIncentiveAction.RefuseClicked) -> Unit = {
            poseEffect(AdFreeIncentiveEffect.Finished(AdFreeIncentiveDialogResult.Refused))
        }
        @Suppress("UNCHECKED_CAST")
        actionHandlers[AdFreeIncentiveAction.RefuseClicked::class] = onRefuseClicked as suspend (Any) -> Unit
    }

    private suspend fun runAdFreeTask() {
        // Stays Aborted if the flow ends without emitting or throws; each emission overwrites it,
        // so the last result wins.
        var completionResult: AdFreeIncentiveDialogResult = AdFreeIncentiveDialogResult.Aborted
        try {
            adTaskRewardRunner.run(PrivilegeSupplyConfig.TASK_CODE).collect { result ->
                completionResult = AdFreeIncentiveDialogResult.Completed(result)
            }
            if (completionResult is AdFreeIncentiveDialogResult.Completed) {
                refreshMembershipAfterReward()
            }
        } finally {
            updateState { copy(isRequestingAd = false) }
            poseEffect(AdFreeIncentiveEffect.Finished(completionResult))
        }
    }

    private suspend fun refreshMembershipAfterReward() {
        refreshMembership()
    }

    private companion object
}
