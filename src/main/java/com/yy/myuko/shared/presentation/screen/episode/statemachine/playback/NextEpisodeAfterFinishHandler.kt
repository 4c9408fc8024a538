/*
 * Decides what to do when the player reports that an episode has finished. An event that no longer
 * matches the current selection, or that arrives while a switch to another episode is in flight,
 * is logged and dropped. A valid event either marks the Playing state as finished without a next
 * episode or hands off to the state machine's switchToNextEpisode with forceSwitch false. The
 * handler reads the state machine's episodeSwitchInFlight pair and its ad watchdog backoff, and
 * does not change either.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.component.PlayClickClock

/** Handler for [PlaybackAction.NextEpisodeAfterFinish]. */
internal class NextEpisodeAfterFinishHandler(
    private val stateMachine: PlaybackStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState>,
        action: PlaybackAction.NextEpisodeAfterFinish,
    ): ChangedState<out PlaybackState> {
        // The selection is force-unwrapped, so this handler assumes every state reaching it has a
        // selection; a null one throws.
        val currentSelection = state.snapshot.selection!!
        val finished = action.finishedEpisodeName to action.finishedEpisodeNum
        // Only honor the event when it's for the current selection and either no
        // switch is in flight or the in-flight switch targets the finished episode.
        // Any other combination is stale.
        val switchingTo = stateMachine.episodeSwitchInFlight?.second
        val isForOldPlayer = currentSelection.episodeName == finished.first &&
            currentSelection.episodeNum == finished.second
        // Example: the current episode is 3. With a switch to 4 in flight, switchingTo differs
        // from finished, so the event is stale. With no switch, or a switch targeting 3 itself, it
        // is accepted.
        if (isForOldPlayer && (switchingTo == null || switchingTo == finished)) {
            // With stayAtEnd the player stays on the end screen. Only Playing carries the flag, so
            // any other state is left untouched.
            if (action.stayAtEnd) {
                if (state.snapshot !is PlaybackState.Playing) return state.noChange()
                return state.override {
                    // The override lambda gets the latest state, which may differ from the
                    // snapshot. The flag is set only if that state is still Playing for the same
                    // selection.
                    if (it is PlaybackState.Playing && it.selection == currentSelection) {
                        it.copy(finishedWithoutNextEpisode = true)
                    } else {
                        it
                    }
                }
            }
            // The clock is cancelled only on the paths that may advance, not when stayAtEnd was
            // requested.
            PlayClickClock.shared.cancel()
            // 广告 watchdog 闭合次数决定的自动续播时间窗内,播放结束时不切下一集;时间窗过后按正常逻辑。
            val remainMs = stateMachine.autoSwitchAdWatchdogBackoff.autoAdvanceBlockedForMs()
            // A value of zero or less means the blocking window has passed, so control falls
            // through to the normal advance.
            if (remainMs > 0L) {
                PlaybackStateMachine.Logger.w {
                    "PlaybackSM: NextEpisode after finish held by ad watchdog backoff " +
                        "closes=${stateMachine.autoSwitchAdWatchdogBackoff.watchdogCloseCount()} " +
                        "remainMs=$remainMs ep=${currentSelection.episodeNum}"
                }
                // finishedWithoutNextEpisode 保持 true → 播放结束画面继续显示,不再跳下一集。
                if (state.snapshot !is PlaybackState.Playing) return state.noChange()
                return state.override {
                    if (it is PlaybackState.Playing && it.selection == currentSelection) {
                        it.copy(finishedWithoutNextEpisode = true)
                    } else {
                        it
                    }
                }
            }
            return stateMachine.switchToNextEpisode(state, forceSwitch = false)
        }
        PlaybackStateMachine.SwitchRaceLogger.d {
            "PlaybackSM: NextEpisode after finish of ${finished.first} → stale, ignored " +
                "(current=${currentSelection.episodeName} switchingTo=${switchingTo?.first})"
        }
        // Reached only for stale events; the state is kept as is.
        return state.noChange()
    }
}
