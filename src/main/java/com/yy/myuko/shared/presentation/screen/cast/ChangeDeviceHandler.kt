/*
 * Enters device-change mode on the ChangeDevice action: search metrics are reset on the spec
 * first, then the state starts a fresh search with an empty device list.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class ChangeDeviceHandler(
    private val spec: CastStateMachineSpec,
) {
    private fun CastState.startChangingDevice(): CastState = this
        .copy(
            isChangingDevice = true,
            isSearching = true,
            searchSessionId = searchSessionId + 1,
            devices = emptyList(),
        )

    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        @Suppress("UNUSED_PARAMETER") action: CastAction.ChangeDevice,
    ): ChangedState<CastState> {
        spec.resetSearchMetrics()
        return state.mutate { startChangingDevice() }
    }
}
