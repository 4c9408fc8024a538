/*
 * Previews the saved resume position while playback stays in an Error state. The handler asks the
 * owner's continue-watching resolver for a position using the selection's episode key and keeps it
 * only if it is positive. It then logs the value and mutates the current Error state through
 * withHistoryResumePosition. A missing selection, a missing or non-positive position, or a failed
 * lookup returns noChange.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import java.util.concurrent.CancellationException

/**
 * Error 态下用续播记录的位置预置展示进度（withHistoryResumePosition）；
 * 查询失败或没有正的位置时保持不变。
 */
internal class ErrorHistoryResumePreviewHandler(
    private val owner: PlaybackStateMachine,
) : suspend (ChangeableState<PlaybackState.Error>) -> ChangedState<out PlaybackState> {
    override suspend fun invoke(state: ChangeableState<PlaybackState.Error>): ChangedState<out PlaybackState> {
        val selection = state.snapshot.selection ?: return state.noChange()
        // A null result or a position such as 0L becomes null here and falls to the elvis return
        // below.
        val resume = try {
            owner.resolveContinueWatchingUseCase
                .resolvePosition(selection.toEpisodeKey(owner.videoId))?.positionMs
                ?.takeIf { it > 0L }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being logged and
            // swallowed by the generic catch.
            throw exception
        } catch (exception: Exception) {
            PlaybackStateMachine.Logger.w {
                "event=error_history_resume_preview_failed episode=${selection.episodeName} error=${exception.message}"
            }
            return state.noChange()
        } ?: return state.noChange()
        PlaybackStateMachine.Logger.i {
            "event=error_history_resume_preview episode=${selection.episodeName} positionMs=$resume"
        }
        // mutate keeps the current Error subtype and only applies the preview position.
        return state.mutate {
            withHistoryResumePosition(this, selection, resume)
        }
    }
}
