/*
 * Reacts to a change of account session. A repeated session is ignored. A new one makes the host
 * clear its danmaku, drops state tied to the old session, and restores the send skin that
 * persistedSkin holds for the new session.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun DanmakuStateMachine.onAccountSessionChanged(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.AccountSessionChanged,
): ChangedState<DanmakuState> {
    // An equal session returns noChange before any effect, so the host is not cleared for a
    // duplicate action.
    if (action.accountSession == state.snapshot.accountSession) {
        return state.noChange()
    }
    onEffect(DanmakuEffect.ClearDanmakuHost)
    return state.mutate { accountSessionChanged(action, this) }
}

private fun DanmakuStateMachine.accountSessionChanged(
    action: DanmakuAction.AccountSessionChanged,
    state: DanmakuState,
): DanmakuState {
    val invalidated = invalidateForAccountSession(state, action.accountSession)
    val ownedSkinId = ownedSkinId(
        action.accountSession,
        persistedSkin.first,
        persistedSkin.second,
    )
    // Set only when a persisted skin matched, and never reset here.
    if (ownedSkinId != null) sendSkinRestoredOnce = true
    if (ownedSkinId == invalidated.sendSkinId) return invalidated
    return invalidated.copy(
        sendSkinId = ownedSkinId,
        sendSkinClearSeq = if (invalidated.sendSkinId != null) invalidated.sendSkinClearSeq + 1 else invalidated.sendSkinClearSeq,
    )
}
