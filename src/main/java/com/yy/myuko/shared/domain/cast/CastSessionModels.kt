/*
 * Derives a device's cast capabilities from the AVTransport and RenderingControl actions it
 * advertises, and builds the result returned when cast playback hands back to the local player.
 * castCapabilities turns the transport's speed strings into a sorted speed list through
 * toCastPlaybackSpeeds and toPositivePlaybackSpeed. castPlaybackReturnOf picks a resume position
 * and duration from several sources and decides whether playback should continue.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.dlna.CastSeekSupport
import com.yy.myuko.feature.cast.ssdp.ActionSupport
import com.yy.myuko.feature.cast.ssdp.AvTransportAction
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.RenderingControlAction

/**
 * A missing endpoint makes the ?. call yield null, which never equals Supported, so that
 * capability is false.
 */
internal fun DeviceInfo.castCapabilities(): CastDeviceCapabilities {
    val avtTransport = endpoints.avTransport
    val renderingControl = endpoints.renderingControl
    val canPlayPause = avtTransport?.actionSupport(AvTransportAction.Play) == ActionSupport.Supported &&
        avtTransport.actionSupport(AvTransportAction.Pause) == ActionSupport.Supported
    // Seeking also requires that CastSeekSupport does not report this device as unseekable.
    val canSeek = avtTransport?.actionSupport(AvTransportAction.Seek) == ActionSupport.Supported &&
        !CastSeekSupport.isUnseekable(this)
    val canQueryPosition = avtTransport?.actionSupport(AvTransportAction.GetPositionInfo) == ActionSupport.Supported
    val canAdjustVolume = renderingControl?.actionSupport(RenderingControlAction.GetVolume) == ActionSupport.Supported &&
        renderingControl.actionSupport(RenderingControlAction.SetVolume) == ActionSupport.Supported
    // Speeds are offered only when Play is supported, even if the transport lists speeds.
    val supportedPlaybackSpeeds =
        if (avtTransport?.actionSupport(AvTransportAction.Play) == ActionSupport.Supported) {
            avtTransport.supportedPlaybackSpeeds.toCastPlaybackSpeeds()
        } else {
            emptyList()
        }
    return CastDeviceCapabilities(
        canControlPlayback = canPlayPause,
        canSeek = canSeek,
        canQueryProgress = canQueryPosition,
        canControlVolume = canAdjustVolume,
        playbackSpeeds = supportedPlaybackSpeeds,
    )
}

internal fun castPlaybackReturnOf(
    playback: CastRemotePlayback,
    progress: CastEpisodeProgress?,
    fallbackProgress: CastEpisodeProgress?,
    activityVisible: Boolean,
    disconnectedDeviceId: String?,
    errorCode: Int?,
): CastPlaybackReturn {
    // The transport position counts only if it was sampled and is positive. Otherwise the code
    // tries matching progress, then matching fallback progress, then the raw transport value
    // clamped to 0.
    val transportPositionMillis = playback.positionMillis
        .takeIf { playback.positionSampledAtMillis != null && it > 0L }
    val progressPositionMillis = progress
        ?.takeIf { it.isSameEpisode(playback) }
        ?.positionMillis
        ?.takeIf { it > 0L }
    val fallbackPositionMillis = fallbackProgress
        ?.takeIf { it.isSameEpisode(playback) }
        ?.positionMillis
        ?.takeIf { it > 0L }
    val positionMillis = transportPositionMillis
        ?: progressPositionMillis
        ?: fallbackPositionMillis
        ?: playback.positionMillis.coerceAtLeast(0L)
    // Duration falls back only to matching progress and never to fallbackProgress. A null duration
    // disables the near-end reset.
    val durationMillis = playback.durationMillis
        .takeIf { it > 0L }
        ?: progress
            ?.takeIf { it.isSameEpisode(playback) }
            ?.durationMillis
            ?.takeIf { it > 0L }
    // Within the last 10 seconds counts as finished, so the return restarts from 0.
    val nearEnd = durationMillis != null &&
        positionMillis > 0L &&
        positionMillis >= durationMillis - 10_000L

    // For example, duration 600000 with position 595000 reaches 590000, so the return carries
    // position 0 and resumePlaying false.
    return CastPlaybackReturn(
        videoId = playback.videoId,
        episodeName = playback.episodeName,
        episodeNum = playback.episodeNum,
        positionMillis = if (nearEnd) 0L else positionMillis,
        deviceId = disconnectedDeviceId,
        errorCode = errorCode,
        originEpisodeName = null,
        originEpisodeNum = null,
        resumePlaying = !nearEnd && when (playback.transportPhase) {
            // Playback resumes only if the activity is visible and the remote is not still
            // preparing.
            CastTvTransportPhase.Playing -> activityVisible && !playback.isPreparing
            CastTvTransportPhase.Paused,
            CastTvTransportPhase.Stopped,
            CastTvTransportPhase.Preparing,
            -> false
        },
    )
}

/**
 * Video id, number and name must all match, so a differing name alone rejects the progress.
 */
private fun CastEpisodeProgress.isSameEpisode(playback: CastRemotePlayback): Boolean {
    return videoId == playback.videoId &&
        episodeNum == playback.episodeNum &&
        episodeName == playback.episodeName
}

/**
 * Zero, negative values and values above MAX_CAST_DURATION_MILLIS all collapse to 0.
 */
internal fun Long.normalizeCastDurationMillis(): Long {
    return takeIf { it in 1L..MAX_CAST_DURATION_MILLIS } ?: 0L
}

/**
 * For example, {"0.5", "2", "1/0"} gives 0.5 and 2, then adds 1 and sorts to 2, 1, 0.5. A set
 * holding only "1" yields an empty list. distinctBy keeps the device's own label for 1.
 */
private fun Set<String>?.toCastPlaybackSpeeds(): List<CastPlaybackSpeed> {
    val speeds = orEmpty().mapNotNull { speed ->
        speed.toPositivePlaybackSpeed()?.let { value ->
            CastPlaybackSpeed(value = value, label = speed)
        }
    }
    return if (speeds.isNotEmpty() && speeds.any { it.value != 1f }) {
        (speeds + CastPlaybackSpeed(1f, "1"))
            .distinctBy { it.value }
            .sortedByDescending { it.value }
    } else {
        emptyList()
    }
}

/**
 * Accepts a decimal or a fraction such as "3/2" (1.5). Zero denominators, extra slashes, NaN and
 * non-positive results give null.
 */
private fun String.toPositivePlaybackSpeed(): Float? {
    val parts = trim().split('/')
    val parsed = when (parts.size) {
        1 -> parts.single().toFloatOrNull()
        2 -> {
            val numeratorValue = parts[0].toFloatOrNull()
            val denominatorValue = parts[1].toFloatOrNull()
            if (numeratorValue == null || denominatorValue == null || denominatorValue == 0f) null else {
                numeratorValue / denominatorValue
            }
        }

        else -> null
    } ?: return null
    return parsed.takeIf { it.isFinite() && it > 0f }
}

/**
 * Int.MAX_VALUE seconds in milliseconds. The product is computed as a Long, so it cannot overflow.
 */
private val MAX_CAST_DURATION_MILLIS = Int.MAX_VALUE * 1_000L
