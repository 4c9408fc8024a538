/*
 * Accepts a send skin selection only when no skin is set yet.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 仅在尚未选定发送皮肤时采纳所选皮肤。 */
internal suspend fun handleSelectSendSkin(
    snapshot: ChangeableState<DanmakuState>,
    action: DanmakuAction.SelectSendSkin,
): ChangedState<DanmakuState> {
    return snapshot.mutate {
        // The first selection wins; handleClearSendSkin must reset it to null before another one
        // can apply.
        if (sendSkinId != null) return@mutate this
        copy(sendSkinId = action.skinId)
    }
}
