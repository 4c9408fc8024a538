/*
 * Turns an internal line-switch request into a Loading play catalog for the target player code,
 * and only when the video detail has loaded and a player code is active. It works out an optional
 * history selection to carry to the new line and a resume position, logs the switch, and shows a
 * tip. It then launches the platform's prepare command on the main dispatcher without waiting for
 * it, and returns the mutated state at once. The "error_panel" reason changes four things: the tip
 * text, strictEpisode, the switchedTip passed along, and whether the auto-switch record is left
 * untouched.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.shared.presentation.screen.episode.component.showLineSwitchTip
import kotlinx.coroutines.Dispatchers

/** InternalCodecLineSwitch：换线（error_panel 或其它原因触发），仅更换 playerCode。 */
internal class EpisodeViewModelCodecLineSwitch(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.InternalCodecLineSwitch,
    ): ChangedState<EpisodeState> {
        val snapshot = state.snapshot
        // Without a successful detail there are no available codes or line names to switch with,
        // so the action is dropped with no tip or platform call.
        val detail = (snapshot.videoDetail as? VideoDetailState.Success)?.detail ?: return state.noChange()
        val fromCode = snapshot.activePlayerCode ?: return state.noChange()
        val catalog = snapshot.currentCatalog
        // 未显式指定时，仅在没有续播位置且历史尚未解析时沿用当前选集
        val historyLineSelection = action.historyLookupSelection
            ?: snapshot.playback.selection?.takeIf {
                // Both conditions must hold: a non-null resume position from the action, or
                // history that has already resolved, drops the current selection.
                action.resumePositionMs == null && viewModel.historyNotResolvedYet(snapshot.playback)
            }
        // Order of precedence: a carried history selection forces 0, else the action's position,
        // else one sampled from the snapshot; e.g. no lookup selection, resumePositionMs 42000
        // gives 42000.
        val resumeMs = if (historyLineSelection != null) {
            0L
        } else {
            action.resumePositionMs ?: viewModel.sampleLineSwitchResumePositionMs(snapshot)
        }
        EpisodeViewModel.playbackLogger.w {
            "event=codec_line_switch videoId=${snapshot.videoId} from=$fromCode " +
                "to=${action.playerCode} reason=${action.reason} resumeMs=$resumeMs " +
                "historyOnNewLine=${historyLineSelection != null} historyLine=${historyLineSelection?.playerCode}"
        }
        val fromErrorPanel = action.reason == "error_panel"
        val switchedTip = if (fromErrorPanel) {
            // Blank names count as missing, so a name map holding "" for code X and a catalog
            // without X leave the tip showing the raw code X.
            val lineName = detail.playerCodeToName[action.playerCode]?.takeIf { it.isNotBlank() }
                ?: catalog?.getPlayer(action.playerCode)?.playerName?.takeIf { it.isNotBlank() }
                ?: action.playerCode
            EpisodeCopy.Error.switchedToLine(lineName)
        } else {
            null
        }
        if (fromErrorPanel) {
            // For "error_panel", the shared tip is shown with a null argument and the line name
            // goes out through switchedTip in the Loading state; other reasons get a fixed generic
            // message.
            viewModel.playerTips.showLineSwitchTip(null)
        } else {
            viewModel.playerTips.show("已为你切换到其它线路")
        }
        // Fire-and-forget: the state below is returned without waiting for the platform
        // preparation to finish.
        viewModel.launchInBackground(Dispatchers.Main.immediate) {
            viewModel.executePlatform(PlaybackPlatformCommand.PrepareCodecLineSwitch)
        }
        return state.mutate {
            copy(
                playCatalog = PlayCatalogState.Loading(
                    videoId = videoId,
                    loadingPlayerCode = action.playerCode,
                    availablePlayerCodes = detail.availablePlayerCodes,
                    catalog = catalog,
                    previousActivePlayerCode = fromCode,
                    resumePositionMs = resumeMs,
                    autoLineSwitch = true,
                    autoLineSwitchReason = action.reason,
                    strictEpisode = fromErrorPanel,
                    switchedTip = switchedTip,
                    historyLookupSelection = historyLineSelection,
                ),
                // error_panel 换线沿用已有的自动换线记录；其它原因记为本集已自动换线
                codecLineAutoSwitched = if (fromErrorPanel) codecLineAutoSwitched else true,
                codecLineAutoSwitchedEpisodeNum = if (fromErrorPanel) {
                    codecLineAutoSwitchedEpisodeNum
                } else {
                    // This follows the current selection, so a null selection stores a null
                    // episode number even though the flag above becomes true.
                    selection?.episodeNum
                },
            )
        }
    }
}
