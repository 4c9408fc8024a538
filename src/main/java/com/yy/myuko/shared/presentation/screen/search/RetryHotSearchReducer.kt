/*
 * Lets the user retry a failed hot-search load by moving it back to Loading. Any other load state
 * is ignored.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * RetryHotSearch：手动重试热搜加载。
 *
 * 只在 Failed 状态下响应，切回 Loading。
 * Failed 以外状态保持 no-change。
 */
internal class RetryHotSearchReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.RetryHotSearch
    ): ChangedState<SearchUiState> {
        if (state.snapshot.hotSearchLoadState != HotSearchLoadState.Failed) {
            return state.noChange()
        }
        // The flag is written before the switch and records whether recommendFilms were already
        // showing. For example, two listed films give true and an empty list gives false.
        model.hotSearchRetryFromStaleBar.value = state.snapshot.recommendFilms.isNotEmpty()
        return state.mutate {
            with(model) {
                it.updateCommon(
                    hotSearchLoadState = HotSearchLoadState.Loading
                )
            }
        }
    }
}
