/*
 * Blocks or unblocks one danmaku type. It returns early when nothing would change, persists the
 * change, and updates typeBlock. The Colorful type also flips showColorfulDanmaku in the engine
 * config and sends that config as an effect.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

internal class SetTypeBlockedReducer(
    private val machine: DanmakuStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.SetTypeBlocked,
    ): ChangedState<DanmakuState> {
        // When the type is already in the requested state, the reducer sends no persist effect and
        // returns noChange.
        if (state.snapshot.typeBlock.isBlocked(action.type) == action.blocked) return state.noChange()
        machine.onEffect(
            DanmakuEffect.PersistMutation(
                DanmakuConfigMutation.SetTypeBlocked(action.type, action.blocked),
            ),
        )
        // Blocking colorful danmaku also has to reach the engine config.
        if (action.type == DanmakuBlockType.Colorful) {
            // showColorfulDanmaku is the inverse of blocked: blocking Colorful (blocked = true)
            // gives showColorfulDanmaku = false.
            val newConfig = state.snapshot.config.copy(showColorfulDanmaku = !action.blocked)
            machine.onEffect(DanmakuEffect.ApplyConfig(newConfig))
            // Config and typeBlock change in a single mutate, so the state never shows one updated
            // without the other.
            return state.mutate {
                copy(
                    config = config.copy(showColorfulDanmaku = !action.blocked),
                    typeBlock = typeBlock.with(action.type, action.blocked),
                )
            }
        }
        return state.mutate {
            copy(
                typeBlock = typeBlock.with(action.type, action.blocked),
            )
        }
    }
}
