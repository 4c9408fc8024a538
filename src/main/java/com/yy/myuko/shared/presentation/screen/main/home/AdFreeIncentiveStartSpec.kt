package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.launch

/**
 * 在首页级 [HomeViewModel.backgroundScope] 上启动免广告激励的监听任务，
 * 并置 [HomeState.isAdFreeRestoreLoading]=true。
 */
internal class AdFreeIncentiveStartSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // Runs on backgroundScope, so the watcher outlives this reducer call; its handle is kept
        // in adFreeIncentiveJob.
        viewModel.adFreeIncentiveJob = viewModel.backgroundScope.launch {
            watchAdFreeIncentive(viewModel)
        }
        return state.override { copy(isAdFreeRestoreLoading = true) }
    }
}
