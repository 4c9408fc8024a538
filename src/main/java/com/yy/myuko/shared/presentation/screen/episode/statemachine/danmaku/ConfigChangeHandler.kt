/*
 * Applies an incoming DanmakuConfig. It records the persisted skin pair, sends the mapped engine
 * config to the engine, clears the screen when disabled, and folds the values into state.
 * Blocked-word fields yield to local-authority flags, while send position and skin are restored at
 * most once through machine-level flags set here.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.snapToDisplayTiers
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendFontSize
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendPosition
import com.yy.myuko.shared.presentation.screen.episode.mapper.toEngineConfig
import com.yy.myuko.shared.presentation.screen.episode.mapper.toSendColor

/**
 * 处理下发的用户级弹幕设置（[DanmakuConfig]）：下发 [DanmakuEffect.ApplyConfig] 同步
 * 到弹幕引擎 + 关闭时清空画面，并折算到 [DanmakuState] 的可直接消费字段。
 *
 * - 屏蔽词归一：规则统一收敛到 [DanmakuBlockedWordPolicy.normalize]。
 * - 本地增量守卫：[DanmakuState.hasLocalBlockedWordsListAuthority]
 *   为 true 时**不用回声覆盖**列表；否则采纳下发值。`blockedWordsEnabled` 同理用独立守卫。
 * - 发送档位为单次软恢复：首次处理且本会话档位仍为默认 [DanmakuSendPosition.Scroll] 才采纳下发；
 *   之后的 config 回声不覆盖。
 * - 发送皮肤同样只恢复一次：仅在本会话未选过、未清除过皮肤，且皮肤属于当前账号时采纳。
 */
internal suspend fun DanmakuStateMachine.handleConfigChange(
    snapshot: ChangeableState<DanmakuState>,
    incoming: DanmakuConfig,
): ChangedState<DanmakuState> {
    // Recorded before mutation on every config; handleClearSendSkin compares this owner against
    // the current account.
    persistedSkin = incoming.sendSkinOwner to incoming.sendSkinId
    return snapshot.mutate {
        val incomingWords = DanmakuBlockedWordPolicy.normalize(incoming.blockedWords)
        // Mapped against the previous engine config held in state, and emitted before the new
        // state is built.
        val engineConfig = incoming.snapToDisplayTiers().toEngineConfig(previous = config)
        onEffect(DanmakuEffect.ApplyConfig(engineConfig))
        if (!incoming.enabled) {
            onEffect(DanmakuEffect.ClearDanmakuHost)
        }
        // Color and font size follow the incoming config every time, with no guard.
        copy(
            isEnabled = incoming.enabled,
            config = engineConfig,
            // 列表：有本地增量权威 → 保留本地（不被旧回声覆盖）；否则采纳下发值。
            blockedWords = if (hasLocalBlockedWordsListAuthority) blockedWords else incomingWords,
            // 开关：独立守卫，与列表同判。
            blockedWordsEnabled =
                if (hasLocalBlockedWordsEnabledAuthority) blockedWordsEnabled else incoming.blockedWordsEnabled,
            sendColor = incoming.toSendColor(),
            sendFontSize = DanmakuSendFontSize.fromWire(incoming.sendFontSize),
            // 发送档位：仅首次恢复一次；一旦恢复过或本地修改即固定。
            sendPosition =
                if (!sendStyleRestoredOnce && sendPosition == DanmakuSendPosition.Scroll) {
                    // Example: on the first config, with the position still Scroll, the incoming
                    // wire value is used; a position the user already chose is kept.
                    DanmakuSendPosition.fromWire(incoming.sendPosition)
                } else {
                    sendPosition
                },
            sendSkinId =
                if (!sendSkinRestoredOnce && sendSkinId == null && sendSkinClearSeq == 0) {
                    // The flag is set only when an owned skin id comes back, so a foreign or
                    // missing skin leaves restoring open for later configs.
                    ownedSkinId(accountSession, incoming.sendSkinOwner, incoming.sendSkinId)?.also {
                        sendSkinRestoredOnce = true
                    }
                } else {
                    sendSkinId
                },
            typeBlock = incoming.typeBlock,
        ).also {
            // Set after every config, so the position restore above can succeed only on the first
            // one.
            sendStyleRestoredOnce = true
        }
    }
}
