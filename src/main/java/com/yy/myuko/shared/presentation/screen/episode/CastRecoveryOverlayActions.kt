package com.yy.myuko.shared.presentation.screen.episode

/**
 * The page action for a choice on the cast recovery overlay: reconnect to the TV, give the session
 * up, pick another TV on the cast page, or leave the page.
 */
fun episodeActionForCastRecoveryEvent(event: CastRecoveryOverlayEvent): EpisodeAction = when (event) {
    CastRecoveryOverlayEvent.Reconnect -> EpisodeAction.ReconnectCast
    CastRecoveryOverlayEvent.Disconnect -> EpisodeAction.DisconnectCast
    CastRecoveryOverlayEvent.ReselectDevice -> EpisodeAction.Cast
    CastRecoveryOverlayEvent.Leave -> EpisodeAction.NavigateBack
}
