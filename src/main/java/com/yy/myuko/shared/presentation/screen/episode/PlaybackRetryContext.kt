/*
 * Holds the playback settings and resolve flags a retry starts from, all with defaults, so a bare
 * instance means no target quality, 0 start, speed 1.0 and FIT.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import org.openani.mediamp.features.AspectRatioMode

data class PlaybackRetryContext(
    val targetQuality: VideoQualityUi? = null,
    val startWith: Long = 0L,
    val playbackSpeed: Float = 1.0f,
    val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
    val forceResolve: Boolean = false,
    val skipLocal: Boolean = false,
    val allowServerPlaylist: Boolean = true,
    val lookupHistoryOnRetry: Boolean = false,
    val errorDisplayPositionMs: Long? = null,
    val historyResumePositionMs: Long? = null,
)
