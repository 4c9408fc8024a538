package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

/**
 * 用户主动开关：
 * - 关闭：触发 Host 清屏（[DanmakuEffect.ClearDanmakuHost]）；
 * - 持久化开关状态。
 */
internal class SetEnabledByUserHandler(private val machine: DanmakuStateMachine) {

    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        user: DanmakuAction.SetEnabledByUser
    ): ChangedState<DanmakuState> {
        // There is no equality check, unlike SetEnabledHandler. Repeating the current value still
        // persists it and clears the Host when false.
        return state.mutate {
            if (!user.enabled) {
                machine.onEffect(DanmakuEffect.ClearDanmakuHost)
            }
            machine.onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetEnabled(user.enabled)))
            copy(isEnabled = user.enabled)
        }
    }
}
