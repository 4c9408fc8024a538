/*
 * Reads the view model's active player session and asks whether playback may start given screen
 * activity and picture-in-picture mode. Start only goes on to the pending incentive-prompt pause
 * check, while either hold decision pauses the session's player.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.CoroutineScope

/** 后台播放守卫。 */
internal class BackgroundPlaybackGuard(
    private val model: EpisodeViewModel,
    private val isScreenActive: Boolean,
    private val isInPictureInPictureMode: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val session = model._activePlayerSession.value
        val decision = model.decidePlaybackStartNow(
            tag = session.episodeTag,
            isScreenActive = isScreenActive,
            isInPictureInPictureMode = isInPictureInPictureMode,
        )
        // The decision and the player it acts on both come from the one session read above.
        when (decision) {
            PlaybackStartDecision.Start -> model.pauseForIncentivePromptIfPending(session.episodeTag, session.player)
            PlaybackStartDecision.HoldForInactiveScreen -> session.player.pause()
            PlaybackStartDecision.HoldUntilAppForeground -> {
                session.player.pause()
                model.logger.i {
                    "backgroundGuard: playing while app in background, hold until foreground tag=${session.episodeTag}"
                }
            }
        }
    }
}
