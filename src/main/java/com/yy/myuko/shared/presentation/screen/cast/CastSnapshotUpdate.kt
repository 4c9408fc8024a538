/*
 * Applies a session snapshot by mutating the current CastState through fromSession, with no
 * logging and no guards.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot

internal suspend fun CastStateMachineSpec.snapshotUpdate(
    state: ChangeableState<CastState>,
    snapshot: CastSessionSnapshot,
): ChangedState<CastState> = state.mutate {
    fromSession(snapshot)
}
