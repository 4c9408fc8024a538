/*
 * Redirects an active episode to the action's player code, unless that code is already active. It
 * shows a fixed offline tip, launches the platform prepare command on the main dispatcher without
 * waiting, and sets a Loading play catalog for the target. Unlike the codec line switch, it needs
 * neither a loaded detail nor an active code, passes no resume position, and marks the load as not
 * user-selected.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.system.launchInBackground
import kotlinx.coroutines.Dispatchers

/** InternalOfflineSwitchToCachedPlayer：断网时切到已有本地缓存的线路。 */
internal class EpisodeViewModelOfflineSwitch(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.InternalOfflineSwitchToCachedPlayer,
    ): ChangedState<EpisodeState> {
        val snapshot = state.snapshot
        // Detail may be missing here, in which case the Loading state gets an empty list of
        // available codes rather than the action being dropped.
        val detail = (snapshot.videoDetail as? VideoDetailState.Success)?.detail
        val catalog = snapshot.currentCatalog
        val fromCode = snapshot.activePlayerCode
        // An equal code returns before any tip or platform call; a null active code never matches,
        // so the switch goes ahead.
        if (action.playerCode == fromCode) return state.noChange()

        viewModel.playerTips.show("网络已断开，已为你播放本地缓存")

        viewModel.launchInBackground(Dispatchers.Main.immediate) {
            viewModel.executePlatform(PlaybackPlatformCommand.PrepareCodecLineSwitch)
        }

        return state.mutate {
            copy(
                playCatalog = PlayCatalogState.Loading(
                    videoId = videoId,
                    loadingPlayerCode = action.playerCode,
                    availablePlayerCodes = detail?.availablePlayerCodes ?: emptyList(),
                    catalog = catalog,
                    previousActivePlayerCode = fromCode,
                    rememberPlayerSelection = false,
                ),
                codecLineAutoSwitched = false,
            )
        }
    }
}
