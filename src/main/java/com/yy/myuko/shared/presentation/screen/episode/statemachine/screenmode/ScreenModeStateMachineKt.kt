/*
 * Embeds ScreenModeStateMachine in a parent EpisodeState builder. Each time the parent enters the
 * state, it starts the child from the parent's current screenMode. It forwards the four matching
 * EpisodeActions as ScreenModeActions. Each mode the child emits is written back into the parent's
 * screenMode, and pip is recomputed for that mode.
 */
@file:JvmName("ScreenModeStateMachineKt")

package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode

import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.clearAutoEnterOutsideSupportedModes

/**
 * 画面モード(デバイスの向き/フルスクリーン)状態機械を親 state machine へ埋め込む。
 *
 * 親の状態に入ったときに現在の画面モードで起動し、画面モードの変化を親の状態の
 * `screenMode` と `pip` に反映する。
 *
 * @param onEffect 画面モード状態機械から出力される ScreenModeEffect を受け取るラムダ。
 */
fun <Action : Any> BaseBuilder<EpisodeState, EpisodeState, Action>.startScreenModeStateMachine(
    onEffect: (ScreenModeEffect) -> Unit,
) {
    // snapshot is read when the parent state is entered, so the child starts from whatever
    // screenMode the parent holds at that moment, not a fixed default.
    onEnterStartStateMachine(
        { ScreenModeStateMachine(onEffect, snapshot.screenMode) },
        {
            // Only these four actions reach the child. Any other EpisodeAction maps to null and is
            // not passed on, so the child never sees unrelated parent actions.
            when (it) {
                is EpisodeAction.ChangeViewportRatio -> {
                    ScreenModeAction.ChangeViewportRatio(it.isWide)
                }

                is EpisodeAction.SetFullscreen -> {
                    ScreenModeAction.SetFullscreen(it.isWide, it.isFull)
                }

                is EpisodeAction.PressBack -> {
                    ScreenModeAction.PressBack
                }

                is EpisodeAction.ReapplyScreenMode -> {
                    ScreenModeAction.ReapplyScreenMode
                }

                else -> null
            }
        },
    ) { mode ->
        mutate {
            // Active and Idle get the same update. This exhaustive when must gain a branch if
            // EpisodeState gets another subtype. pip goes through
            // clearAutoEnterOutsideSupportedModes together with the new mode, so it is adjusted in
            // the same mutation as screenMode.
            when (this) {
                is EpisodeState.Active -> copy(
                    screenMode = mode,
                    pip = clearAutoEnterOutsideSupportedModes(
                        this.pip,
                        mode,
                    ),
                )

                is EpisodeState.Idle -> copy(
                    screenMode = mode,
                    pip = clearAutoEnterOutsideSupportedModes(
                        this.pip,
                        mode,
                    ),
                )
            }
        }
    }
}

/**
 * Whether fullscreen takes the wide layout: a tablet player in a whole window always does; in
 * multi-window, and on phones, it follows the window's width.
 */
fun resolveFullscreenWide(isTabletPlayerMode: Boolean, isInMultiWindow: Boolean, isWideWindow: Boolean): Boolean =
    (isTabletPlayerMode && !isInMultiWindow) || isWideWindow
