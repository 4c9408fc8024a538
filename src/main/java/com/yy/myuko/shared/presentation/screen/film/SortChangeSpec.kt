/*
 * Applies a new sort with no guard, so every ChangeSort action sets loading and restarts paging at
 * page 1, even when the sort is unchanged.
 */
package com.yy.myuko.shared.presentation.screen.film

internal class SortChangeSpec {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.ChangeSort,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        else -> state.mutate {
            copy(
                isLoading = true,
                isFilterConfigLoading = false,
                pageIndex = 1,
                hasResolvedCurrentListQuery = false,
                selectedSort = action.sort,
            )
        }
    }
}
