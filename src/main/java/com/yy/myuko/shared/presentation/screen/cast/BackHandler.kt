/*
 * Handles the Back action in the cast state machine by leaving device-change mode, which also
 * stops searching and empties the device list.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class BackHandler {
    private fun CastState.stopChangingDevice(): CastState = this
        .copy(
            isChangingDevice = false,
            isSearching = false,
            devices = emptyList(),
        )

    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        @Suppress("UNUSED_PARAMETER") action: CastAction.Back,
    ): ChangedState<CastState> {
        // Outside device-change mode, Back changes nothing, so no new state is produced.
        if (!state.snapshot.isChangingDevice) return state.noChange()
        return state.mutate { stopChangingDevice() }
    }
}
