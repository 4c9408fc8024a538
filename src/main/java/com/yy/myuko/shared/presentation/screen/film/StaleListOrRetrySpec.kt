package com.yy.myuko.shared.presentation.screen.film

internal class StaleListOrRetrySpec(
    private val viewModel: AllFilmViewModel,
) {
    /**
     * Checked in order: an idle stale list takes the first branch, otherwise a failed list load is
     * retried; anything else leaves state unchanged.
     */
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: Unit,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        state.snapshot.isListStale && !state.snapshot.isLoading && !state.snapshot.isLoadingMore ->
            // Preserve all state (categories, filters, sort) and set isRevalidatingList, which
            // starts the revalidation load of the stale list.
            state.mutate {
                copy(
                    isRevalidatingList = true,
                )
            }
        state.snapshot.isListLoadFailed() -> state.mutate { viewModel.retryFailedLoad(this) }
        else -> state.noChange()
    }
}
