package com.yy.myuko.shared.presentation.screen.episode

import org.openani.mediamp.MediampPlayer

/**
 * Whether the playback of [tag] that just started may go on, read now: held while the app is in
 * the background (the hold keeps [tag] for the return), held while the page is neither on screen
 * nor in picture-in-picture or no episode is bound (the placeholder's empty tag), else started.
 */
internal fun EpisodeViewModel.decidePlaybackStartNow(
    tag: String,
    isScreenActive: Boolean,
    isInPictureInPictureMode: Boolean,
): PlaybackStartDecision = foregroundPlaybackHold.decideStart(
    tag = tag,
    isVisible = isScreenActive || isInPictureInPictureMode,
    isReady = tag.isNotEmpty(),
)

/** Pauses [player] of [tag] while the ad-free prompt is open; the prompt's end resumes it ([launchAdFreeIncentive]). */
internal fun EpisodeViewModel.pauseForIncentivePromptIfPending(tag: String, player: MediampPlayer) {
    if (!incentivePromptHold.onPlayerPlaying(tag)) return
    player.pause()
    EpisodeViewModel.playbackLogger.i { "event=player_held_incentive_prompt tag=$tag" }
}
