/*
 * Consumes this launch's continue-watching prompt chance and logs only when markConsumed returns
 * true; state is always returned unchanged.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * ContinueWatching 一次性提示：消费本次启动的提示机会，不改 UI state。
 */
internal class ContinueWatchingPromptSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        if (viewModel.continueWatchingPrompt.markConsumed()) {
            viewModel.logger.i { "ContinueWatching｜续播提示弹出，本次启动不再弹" }
        }
        return state.noChange()
    }
}
