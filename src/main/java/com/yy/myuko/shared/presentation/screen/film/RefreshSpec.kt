package com.yy.myuko.shared.presentation.screen.film

internal class RefreshSpec(
    private val viewModel: AllFilmViewModel,
) {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.Refresh,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = state.mutate {
        // A failed list goes through the shared retry path; hasMore is forced true on both paths
        // so paging can resume.
        if (isListLoadFailed(this)) {
            viewModel.retryFailedLoad(this).copy(hasMore = true)
        } else {
            // A pending stale revalidation takes precedence over the current one.
            copy(
                isLoading = true,
                currentPage = 1,
                hasMore = true,
                isOnline = false,
                filterRevalidation = staleFilterRevalidation ?: filterRevalidation,
                lastLoadFailure = null,
            )
        }
    }
}
