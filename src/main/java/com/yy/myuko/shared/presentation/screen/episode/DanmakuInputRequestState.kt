package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.stableKey

/**
 * What a danmaku input request is made for: the video and load, the screen mode, and the episode,
 * playback and source playing now, with the account; null while no episode plays.
 */
fun EpisodeState.Active.currentDanmakuInputIdentityOrNull(): DanmakuInputIdentity? {
    val playing = playback as? PlaybackState.Playing ?: return null
    return DanmakuInputIdentity(
        videoId = videoId,
        loadEpoch = loadEpoch,
        screenMode = screenMode,
        selection = playing.selection,
        playbackGeneration = playing.playbackGeneration,
        playableKey = playing.currentPlayable.stableKey,
        accountSession = danmaku.accountSession,
    )
}

/** Makes [token]'s request for [identity] the pending one; it replaces any earlier request. */
fun EpisodeState.Active.startDanmakuInputRequest(
    token: DanmakuInputRequestToken,
    identity: DanmakuInputIdentity,
): EpisodeState.Active {
    val epoch = danmakuInputRequestEpoch + 1
    return copy(
        danmakuInputRequestEpoch = epoch,
        danmakuInputRequest = DanmakuInputRequest(epoch, token, identity),
    )
}

/** A request still applies while no newer one was made and the page still has its identity. */
fun DanmakuInputRequest.isCurrentFor(active: EpisodeState.Active): Boolean {
    val identity = active.currentDanmakuInputIdentityOrNull() ?: return false
    return this == DanmakuInputRequest(active.danmakuInputRequestEpoch, token, identity)
}
