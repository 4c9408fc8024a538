/*
 * Records a filter option choice and restarts the list query at page 1.
 */
package com.yy.myuko.shared.presentation.screen.film

internal class FilterChangeSpec {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.ChangeFilter,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        state.snapshot.isFilterConfigLoading -> state.noChange()
        else -> state.mutate {
            copy(
                isLoading = true,
                selectedIndices = selectedIndices + (action.dimensionId to action.optionIndex),
                isFilterConfigLoading = false,
                pageIndex = 1,
                hasResolvedCurrentListQuery = false,
            )
        }
    }
}
