/*
 * Holds the state of a video playing on a cast receiver and estimates the position to show between
 * position samples by advancing the last sample with elapsed time and playback speed.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.shared.domain.playback.model.VideoQuality

data class CastRemotePlayback(
    val videoId: String,
    val videoTitle: String,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val quality: VideoQuality,
    val positionMillis: Long = 0,
    val positionSampledAtMillis: Long? = null,
    val durationMillis: Long = 0,
    val remoteDurationMillis: Long = 0,
    val isPlaying: Boolean = true,
    val volume: Int? = null,
    val playbackSpeed: Float = 1f,
    val isPreparing: Boolean = false,
    val transportPhase: CastTvTransportPhase = CastTvTransportPhase.Preparing,
) {
    fun displayedPositionMillis(nowMillis: Long): Long {
        // Without a sample time there is nothing to advance from, so the stored position is
        // returned unchanged.
        val sampledAt = positionSampledAtMillis ?: return positionMillis
        if (!isPlaying || isPreparing) return positionMillis

        // Interpolate at most two seconds past the last sampled position.
        val elapsed = (nowMillis - sampledAt).coerceIn(0L, 2000L)
        // For example, 1500 ms elapsed at speed 1.5 adds 2250 ms.
        val interpolated = positionMillis + (elapsed * playbackSpeed).toLong()
        // A duration of zero or less leaves the estimate without an upper bound.
        return if (durationMillis > 0) {
            interpolated.coerceAtMost(durationMillis)
        } else {
            interpolated
        }
    }
}
