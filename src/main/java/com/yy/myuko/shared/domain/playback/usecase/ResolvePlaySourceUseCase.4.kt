package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.getOrElse
import co.touchlab.kermit.Logger
import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.video.model.VideoIdParser

// This file shows part 4 of 11 of the class ResolvePlaySourceUseCase. The other parts hold its
// other members. This part builds the local cache lookup message and logs resolve outcomes and phases.
// Members used here but declared in other parts:
//   private suspend fun prepareInternal(catalog: PlayCatalog, key: EpisodeKey, quality: VideoQuality?,
//       z: Boolean, s: String?): Either<PlaybackError, PreparedPlaySource>
//   open suspend fun prepare(catalog: PlayCatalog, key: EpisodeKey, quality: VideoQuality? = null,
//       z: Boolean = false): Either<PlaybackError, PreparedPlaySource>
open class ResolvePlaySourceUseCase(
    private val cachedPlayRepository: CachedPlayRepository,
) {
    private val logger = Logger.withTag("ResolvePlaySourceUseCase")

    private fun localLookupLine(
        key: EpisodeKey,
        episodeNum: Int,
        quality: VideoQuality,
        cached: CachedEpisodeEntry?,
        source: PlaybackSource?,
        availability: LocalAvailability,
    ): String {
        val base =
            "video=${key.videoId} ep=$episodeNum q=${quality.code} player=${key.playerCode}"
        // Branch order decides the single reason reported: an entry with no source is
        // "not-completed" before availability is checked, and a missing file is reported before
        // incompleteness.
        return when {
            // The padding makes "cache-miss" and "cache-hit" both 12 characters, so the fields
            // after them line up.
            cached == null -> "cache-miss  $base reason=no-entry"
            source == null ->
                "cache-miss  $base reason=not-completed partId=${cached.partId} status=${cached.status}"
            availability == LocalAvailability.MISSING_FILE ->
                "cache-miss  $base reason=file-missing partId=${cached.partId} kind=${source::class.simpleName}"
            availability == LocalAvailability.UNSUPPORTED_PLATFORM ->
                "cache-miss  $base reason=unsupported-platform partId=${cached.partId} kind=${source::class.simpleName}"
            cached.isIncomplete ->
                "cache-miss  $base reason=incomplete partId=${cached.partId} missingSegments=${cached.missingSegmentIndices.size}"
            else -> "cache-hit   $base partId=${cached.partId} kind=${source::class.simpleName}"
        }
    }

    private suspend fun logResolveOutcome(
        key: EpisodeKey,
        episodeNum: Int,
        option: ResolvedQualityOption,
        playable: Playable,
    ) {
        logger.i {
            "resolve-out video=${key.videoId} ep=$episodeNum " +
                "q=${option.quality.code} kind=${playable::class.simpleName}"
        }
        // The cache probe runs only for remote playback. It lists what is cached for the video to
        // show why no local source was used.
        if (playable is Playable.Remote) {
            // A video id that does not parse skips the probe silently.
            val videoIdLong = VideoIdParser.parseOrNull(key.videoId) ?: return
            val caches = cachedPlayRepository.listCachesByVideo(videoIdLong).getOrElse { error ->
                logger.w {
                    "记录远端播放降级信息时读取缓存失败: videoId=${key.videoId}, episodeNum=$episodeNum, error=$error"
                }
                // A failed cache listing is logged and treated as empty, so logging never fails
                // the resolve.
                emptyList()
            }
            // Kermit runs this lambda only when debug is enabled, but the repository query above
            // always runs.
            logger.d {
                if (caches.isEmpty()) {
                    "cache-probe video=${key.videoId} parts=[]"
                } else {
                    caches.joinToString(prefix = "cache-probe video=${key.videoId} parts=[", postfix = "]") {
                        "(ep=${it.episodeNum},q=${it.quality.code},player=${it.playerCode},status=${it.status})"
                    }
                }
            }
        }
    }

    private fun logResolvePhase(
        phase: String,
        elapsedMs: Long,
        detail: String,
    ) {
        logger.i { "event=resolve_phase phase=$phase ms=$elapsedMs $detail" }
    }

}
