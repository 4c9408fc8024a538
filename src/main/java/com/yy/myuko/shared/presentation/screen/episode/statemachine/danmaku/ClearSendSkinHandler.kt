/*
 * Clears the selected send skin. It persists a cleared skin only when the skin last delivered by
 * config belongs to the logged-in account, then always resets the skin in state and bumps the
 * clear counter.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.ui.foundation.util.toHexString
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

/**
 * 清除当前发送皮肤：递增 [DanmakuState.sendSkinClearSeq] 供 UI 强同步清空；若已持久化的皮肤
 * 属于当前登录账号，则以 sendSkinId=null 持久化 `SetSendStyle`。
 */
internal suspend fun DanmakuStateMachine.handleClearSendSkin(
    snapshot: ChangeableState<DanmakuState>,
    action: DanmakuAction.ClearSendSkin,
): ChangedState<DanmakuState> {
    val session = snapshot.snapshot.accountSession
    // Example: persistedSkin ("a1", "s9") with account "a1" persists; account "b2" or a logged-out
    // session skips persisting.
    if (session.isLoggedIn && session.accountId.isNotBlank() && persistedSkin.first == session.accountId) {
        onEffect(
            DanmakuEffect.PersistMutation(
                DanmakuConfigMutation.SetSendStyle(
                    colorHex = snapshot.snapshot.sendColor.toHexString(),
                    fontSize = snapshot.snapshot.sendFontSize.wireSize,
                    position = snapshot.snapshot.sendPosition.wire,
                    skinId = null,
                ),
            ),
        )
    }
    // A non-zero sendSkinClearSeq also stops handleConfigChange from restoring a skin later.
    return snapshot.mutate {
        copy(
            sendSkinId = null,
            sendSkinClearSeq = sendSkinClearSeq + 1,
        )
    }
}
