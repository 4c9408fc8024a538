/*
 * Handles a user line pick in two modes. When applyNow is false and playback is in an offline-wait
 * error, it only records, replaces or clears a pending player code. Otherwise, picking the active
 * line just clears any pending code. Picking another line resets the diagnostic coordinator and
 * both slow ledgers, shows a tip, launches platform preparation without waiting, and sets a
 * user-selected Loading catalog. It also clears the pending code.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.shared.presentation.screen.episode.component.showLineSwitchTip
import kotlinx.coroutines.Dispatchers

/** SelectPlayer：切换线路；离线等待时只记录待切换的线路。 */
internal class EpisodeViewModelSelectPlayer(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.SelectPlayer,
    ): ChangedState<EpisodeState> {
        val snapshot = state.snapshot
        val detail = (snapshot.videoDetail as? VideoDetailState.Success)?.detail
        val fromCode = snapshot.activePlayerCode
        val catalog = snapshot.currentCatalog

        // With applyNow true the offline-wait check is skipped, so the switch below runs even
        // while waiting offline.
        if (!action.applyNow) {
            val offlinePlayback = snapshot.playback as? PlaybackState.Error
            if (offlinePlayback?.isOfflineWait() == true) {
                // 选中当前线路即取消待切换
                val pending = action.playerCode.takeIf { it != fromCode }
                // Examples: B pending and B picked again returns noChange with no log or tip;
                // active A picked while B is pending gives a null pending code, which differs, so
                // it is cleared.
                if (pending == snapshot.offlinePendingPlayerCode) return state.noChange()
                viewModel.logger.i {
                    "event=offline_wait_pick_line to=$pending active=$fromCode"
                }
                val pickedName = pending?.let { code ->
                    catalog?.players?.find { it.playerCode == code }?.playerName ?: "该线路"
                }
                // No tip is shown when the pick cancels the pending code, because pickedName is
                // then null; a code missing from the catalog gets a fixed fallback label.
                pickedName?.let { viewModel.playerTips.showShort(offlineWaitPickedTip(it)) }
                return state.mutate { copy(offlinePendingPlayerCode = pending) }
            }
        }

        // Reached when applyNow is true or playback is not in offline wait, so re-picking the
        // active line only clears a leftover pending code.
        if (action.playerCode == fromCode) {
            if (snapshot.offlinePendingPlayerCode == null) return state.noChange()
            return state.mutate { copy(offlinePendingPlayerCode = null) }
        }

        // Diagnostics and ledgers are reset before the new line loads, so timings from the old
        // line are not counted against it.
        viewModel.playbackDiagnosticCoordinator.lineSwitched(true)
        viewModel.slowStartStepLedger.clearAll()
        viewModel.slowBlockLedger.clearAll()
        viewModel.playerTips.showLineSwitchTip(null)

        val resumeMs = action.resumePositionMs ?: viewModel.sampleLineSwitchResumePositionMs(snapshot)

        viewModel.launchInBackground(Dispatchers.Main.immediate) {
            viewModel.executePlatform(PlaybackPlatformCommand.PrepareCodecLineSwitch)
        }

        // A pick counts as strict-episode if the action asks for it or carries a switched tip.
        val userInitiated = action.strictEpisode ||
            action.switchedTip != null
        return state.mutate {
            copy(
                playCatalog = PlayCatalogState.Loading(
                    videoId = videoId,
                    loadingPlayerCode = action.playerCode,
                    availablePlayerCodes = detail?.availablePlayerCodes ?: emptyList(),
                    catalog = catalog,
                    previousActivePlayerCode = fromCode,
                    rememberPlayerSelection = true,
                    resumePositionMs = resumeMs,
                    strictEpisode = userInitiated,
                    switchedTip = action.switchedTip,
                ),
                codecLineAutoSwitched = false,
                errorLineRound = if (action.switchedTip != null) {
                    // 带 switchedTip 的换线记录本集的失败线路
                    errorLineRound.recordFailed(errorLineRoundEpisode, selection?.playerCode ?: fromCode)
                } else {
                    // Without a switched tip the error round stays unchanged.
                    errorLineRound
                },
                offlinePendingPlayerCode = null,
            )
        }
    }
}
