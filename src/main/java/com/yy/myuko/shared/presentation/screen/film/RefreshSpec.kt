package com.yy.myuko.shared.presentation.screen.film

internal class RefreshSpec(
    private val viewModel: AllFilmViewModel,
) {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.Refresh,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = state.mutate {
        // A failed list goes through the shared retry path; either way paging restarts at page 1
        // so it can resume.
        if (isListLoadFailed()) {
            viewModel.retryFailedLoad(this)
        } else {
            // A pending stale revalidation takes precedence over the current one.
            copy(
                isLoading = true,
                pageIndex = 1,
                hasResolvedCurrentListQuery = false,
                filterRevalidation = staleFilterRevalidation ?: filterRevalidation,
            )
        }
    }
}
