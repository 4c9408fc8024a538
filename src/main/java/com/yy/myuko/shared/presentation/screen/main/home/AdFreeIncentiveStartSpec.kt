/*
 * Starts the home-level ad-free incentive watcher without waiting for it, and marks restore
 * loading in state. The watcher shows the overlay and waits for its result, then reports back by
 * dispatching an action, so the outcome arrives as a later action rather than from this call.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveDialogResult
import kotlinx.coroutines.launch

/**
 * 在首页级 [HomeViewModel.backgroundScope] 上启动免广告激励的监听任务，
 * 并置 [HomeState.isAdFreeRestoreLoading]=true。
 */
internal class AdFreeIncentiveStartSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // The launched job is kept in adFreeIncentiveJob; launching instead of awaiting lets the
        // loading flag apply while the dialog is still open.
        viewModel.adFreeIncentiveJob = viewModel.backgroundScope.launch {
            watchAdFreeIncentive(viewModel)
        }
        return state.override { copy(isAdFreeRestoreLoading = true) }
    }
}

/** 首页免广告激励：出提示并等结果，完成派发 [HomeAction.AdFreeIncentiveCompleted]，否则 [HomeAction.AdFreeIncentiveReleased]。 */
private suspend fun watchAdFreeIncentive(viewModel: HomeViewModel) {
    val result = viewModel.adFreeIncentiveOverlay.show(page = "home")
    viewModel.logger.i { "AdFreeIncentive｜首页免广告激励结束 result=$result" }
    // Only Completed maps to AdFreeIncentiveCompleted; any other result dispatches
    // AdFreeIncentiveReleased.
    viewModel.dispatchAction(
        if (result is AdFreeIncentiveDialogResult.Completed) HomeAction.AdFreeIncentiveCompleted
        else HomeAction.AdFreeIncentiveReleased,
    )
}
