package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.review.ReviewWatchCredit
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/**
 * One sample of the watch-duration tracker for [playing] of [videoId]: another video starts a new
 * watch session, each playback is a source of its own, and the watched seconds the tracker hands
 * out (a heartbeat while playing, what is left once playing stops) are credited to the video's
 * review watch gate.
 */
internal fun EpisodeViewModel.sampleWatchDuration(videoId: String, playing: PlaybackState.Playing) {
    val credit = synchronized(watchDurationLock) {
        if (watchSessionVideoId != videoId) {
            watchSessionId = newWatchSessionId()
            watchSessionVideoId = videoId
            watchDurationTracker?.startSession(watchSessionId)
        }
        watchDurationTracker?.onSourceChanged("${playing.selection.toEpisodeKey(videoId)}#${playing.playbackGeneration}")
        val isActuallyPlaying = _activePlayer.value.playbackState.value == MediampPlaybackState.PLAYING
        val now = currentTimeMillis()
        watchDurationTracker?.run {
            sample(isActuallyPlaying, isAppForeground, now) ?: if (isActuallyPlaying) null else flush(false, isAppForeground, now)
        }?.let { ReviewWatchCredit(videoId, it) }
    } ?: return
    getKoin().getOrNull<ReviewWatchProgressStore>()?.add(credit.videoId, credit.seconds.toLong())
}
