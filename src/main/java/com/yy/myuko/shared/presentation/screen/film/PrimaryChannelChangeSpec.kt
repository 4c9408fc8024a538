/*
 * Switches the screen to another primary channel, but only when the channel list is Resolved, the
 * id differs from the current categoryId, and the id names a known channel. The switch clears
 * results, sub-channel, filters and dimensions, and sets sort, billing and their configs back to
 * their starting values.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.FilmSort

internal class PrimaryChannelChangeSpec {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.ChangePrimaryChannel,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        state.snapshot.primaryChannelsLoadState !is PrimaryChannelsLoadState.Resolved ||
            action.categoryId == state.snapshot.categoryId ->
            state.noChange()

        // Ids that are missing from primaryChannels fall through to the else branch and are
        // ignored.
        state.snapshot.primaryChannels.any { it.id == action.categoryId } ->
            state.mutate {
                copy(
                    categoryId = action.categoryId,
                    subChannelId = null,
                    isLoading = true,
                    allVideosResult = null,
                    selectedIndices = emptyMap(),
                    dimensions = emptyList(),
                    isFilterConfigLoading = false,
                    pageIndex = 1,
                    hasResolvedCurrentListQuery = false,
                    selectedSort = FilmSort.Comprehensive,
                    selectedBilling = "all",
                    sortConfig = SortConfig.Loading,
                    billingConfig = BillingConfig.Loading,
                    filterRevalidation = null,
                )
            }

        else -> state.noChange()
    }
}
