/*
 * Keeps the current ScreenMode as state and changes it on viewport-ratio, fullscreen and
 * back-press actions. Whenever the held mode changes, it sends the system-bar and landscape
 * effects for the new mode through onEffect. ReapplyScreenMode and a back press outside fullscreen
 * send the same effects again without changing the state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode

import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode

/**
 * 画面モード(デバイスの向き x フルスクリーン状態)を表す状態機械。
 * 画面モードが変わるたびに [onEffect] 経由でシステムバーの表示と横向き指定を通知する。
 */
class ScreenModeStateMachine(
    private val onEffect: (ScreenModeEffect) -> Unit,
    private val initialState: ScreenMode,
) : FlowReduxStateMachineFactory<ScreenMode, ScreenModeAction>() {
    init {
        spec {
            initializeWith { initialState }
            inState<ScreenMode> {
                on<ScreenModeAction.ChangeViewportRatio> { action ->
                    val newState = snapshot.changeViewportRatio(action.isWide)
                    // Returning noChange for an equal mode avoids a fresh state, so the
                    // identity-change block below does not send the effects again.
                    if (newState != snapshot) override { newState } else noChange()
                }
                on<ScreenModeAction.SetFullscreen> { action ->
                    val newState = ScreenMode.composeMode(action.isWide, action.isFull)
                    // Unlike the viewport case, this always overrides, even when the composed mode
                    // equals the current one.
                    override { newState }
                }
                // Sends the effects for the current mode again without touching state.
                onActionEffect<ScreenModeAction.ReapplyScreenMode> { _ ->
                    applyScreenModeEffects(snapshot)
                }
                // 画面モードが変わるたびにシステムバー表示と向きを反映する。
                untilIdentityChanges({ it }) {
                    onEnterEffect { applyScreenModeEffects(snapshot) }
                }
                condition({ it.isFull }) {
                    // フルスクリーン中: BackPressされたら非フルへ戻す。
                    on<ScreenModeAction.PressBack> { _ ->
                        val newState = snapshot.changeFull(false)
                        override { newState }
                    }
                }
                condition({ !it.isFull }) {
                    onActionEffect<ScreenModeAction.PressBack> { _ ->
                        applyScreenModeEffects(snapshot)
                    }
                }
            }
        }
    }

    private fun applyScreenModeEffects(mode: ScreenMode) {
        // Only WideFull hides the bars and asks for landscape; every other mode shows the bars and
        // clears landscape. Visibility is always sent before orientation.
        onEffect(ScreenModeEffect.SetSystemBarsVisible(mode != ScreenMode.WideFull))
        onEffect(ScreenModeEffect.SetLandscapeMode(mode == ScreenMode.WideFull))
    }
}
