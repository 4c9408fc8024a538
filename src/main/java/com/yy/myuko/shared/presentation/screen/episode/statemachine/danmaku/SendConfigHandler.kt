/*
 * Persists the send menu's color, size, position and skin as one SetSendStyle mutation, then
 * mirrors only the position and skin into state. The engine config is left untouched.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.ui.foundation.util.toHexString
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

/**
 * 发送菜单软持久化：选色/选档位/选皮肤即落 [DanmakuConfigMutation.SetSendStyle] 字段集
 * （颜色+字号+档位+皮肤），不动引擎 config。
 */
internal suspend fun DanmakuStateMachine.handleSendConfigUpdate(
    snapshot: ChangeableState<DanmakuState>,
    action: DanmakuAction.UpdateSendConfig,
): ChangedState<DanmakuState> {
    // A blank skin id counts as none; persistSkinId and persistSkinOwner both receive the session
    // and that normalized id.
    onEffect(
        DanmakuEffect.PersistMutation(
            DanmakuConfigMutation.SetSendStyle(
                colorHex = action.config.color.toHexString(),
                fontSize = action.config.fontSize.wireSize,
                position = action.config.position.wire,
                skinId = persistSkinId(snapshot.snapshot.accountSession, action.config.skinId?.takeIf { it.isNotBlank() }),
                skinOwner = persistSkinOwner(snapshot.snapshot.accountSession, action.config.skinId?.takeIf { it.isNotBlank() }),
            ),
        ),
    )
    return snapshot.mutate {
        // Color and font size are not written to state here; they are only persisted.
        copy(
            sendPosition = action.config.position,
            sendSkinId = action.config.skinId?.takeIf { it.isNotBlank() },
        )
    }
}
