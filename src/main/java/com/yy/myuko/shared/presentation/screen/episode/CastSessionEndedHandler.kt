/*
 * Hands playback back to the phone when a cast session ends. The hand-off happens only in the
 * Active state, when the hand-off rule allows it, and when the view model yields a cast return
 * position.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cast 会话结束：取走续接位置，把播放交回本机。
 */
internal class CastSessionEndedHandler(private val model: EpisodeViewModel) {
    suspend operator fun invoke(requireSnapshot: State<EpisodeState.Active>, value: Boolean) {
        // 只在 Active 态接续。
        val snapshot = model.state.value as? EpisodeState.Active ?: return
        // 只有 handsOffOnCastSessionEnd 判定可接续时才交回本机。
        if (!handsOffOnCastSessionEnd(
                isScreenActive = snapshot.isScreenActive,
                exitOnPageInFlight = model.castExitOnPageInFlight.value > 0,
            )
        ) return
        // takenCastReturn runs on the main dispatcher; null means nothing to resume.
        val cpr = withContext(Dispatchers.Main.immediate) { model.takenCastReturn(snapshot) }
            ?: return
        model.logger.i {
            "castSessionEnded: 页面可见，即时接续 ep=${cpr.episodeName}#${cpr.episodeNum} pos=${cpr.positionMillis} tvPlaying=${cpr.resumePlaying}"
        }
        model.handOffCastPlaybackToPhone(snapshot, cpr)
    }
}
