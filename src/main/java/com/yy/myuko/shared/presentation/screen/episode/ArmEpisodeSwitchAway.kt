/*
 * Arms ReopenFrameHold's switch-away expiry for the outgoing player, with 5000 ms and a check that
 * it is still the active player.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.ReopenFrameHold
import org.openani.mediamp.MediampPlayer

private suspend fun EpisodeViewModel.armEpisodeSwitchAway(outgoing: MediampPlayer) {
    ReopenFrameHold.expireEpisodeSwitchAway(outgoing, 5000L) {
        _activePlayerSession.value.player === outgoing
    }
}
