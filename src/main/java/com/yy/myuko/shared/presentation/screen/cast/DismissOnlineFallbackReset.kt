/*
 * Clears the online fallback from cast state when it is dismissed, leaving every other field
 * unchanged.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

private suspend fun dismissOnlineFallbackReset(
    state: ChangeableState<CastState>,
    fallback: CastAction.DismissOnlineFallback,
): ChangedState<CastState> = state.mutate {
    it.copy(
        onlineFallback = null,
    )
}
