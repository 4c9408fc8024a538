/*
 * Switches the sub-channel once the initial configuration is loaded, reloading the list from page
 * 1 with its filters cleared; a repeat of the current subChannelId is ignored.
 */
package com.yy.myuko.shared.presentation.screen.film

internal class SubChannelChangeSpec {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.ChangeSubChannel,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        // Both guards return noChange, so the list is not reloaded for an early or repeated
        // choice.
        !state.snapshot.isInitialConfigurationLoaded || action.subChannelId == state.snapshot.subChannelId ->
            state.noChange()

        else -> state.mutate {
            // Filter selections belong to the sub-channel, so they are cleared along with the
            // revalidation.
            copy(
                isLoading = true,
                selectedIndices = emptyMap(),
                isFilterConfigLoading = false,
                pageIndex = 1,
                hasResolvedCurrentListQuery = false,
                subChannelId = action.subChannelId,
                filterRevalidation = null,
            )
        }
    }
}
