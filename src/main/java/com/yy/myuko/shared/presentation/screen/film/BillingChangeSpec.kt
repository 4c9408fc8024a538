/*
 * Handles a billing change by recording the new billing and restarting the list query from page 1.
 */
package com.yy.myuko.shared.presentation.screen.film

internal class BillingChangeSpec {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.ChangeBilling,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        // The change is dropped while the filter config is loading, or when no entry of
        // billingOptions() carries this billing value.
        state.snapshot.isFilterConfigLoading ||
            state.snapshot.billingOptions().none { it.billing == action.billing } ->
            state.noChange()

        else -> state.mutate {
            copy(
                isLoading = true,
                isFilterConfigLoading = false,
                pageIndex = 1,
                hasResolvedCurrentListQuery = false,
                selectedBilling = action.billing,
            )
        }
    }
}
