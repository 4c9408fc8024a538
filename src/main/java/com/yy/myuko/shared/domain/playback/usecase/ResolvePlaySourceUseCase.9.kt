package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.getOrElse
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.toPlayable
import com.yy.myuko.shared.domain.video.model.VideoIdParser

/**
 * 播放源解析：把集数定位解析成清晰度可选列表 + 默认选中档的可播放源。
 */
open class ResolvePlaySourceUseCase(
    private val qualitySelectionHelper: QualitySelectionHelper,
    private val cachedPlayRepository: CachedPlayRepository,
    private val identityGuard: DownloadIdentityGuard,
    private val logger: Logger,
) {
    /**
     * 本地缓存播放短路:命中就直接返回已缓存的 1-N 档解析结果。
     * 找不到可用的本地缓存返回 null。
     *
     * @param episodeNum 目标集数，只取同集的本地缓存。
     */
    private suspend fun tryResolveLocalOnly(
        key: EpisodeKey,
        episodeNum: Int,
        quality: VideoQuality?,
        strictLocal: Boolean,
        checkIdentity: Boolean,
        online: Boolean,
        onPartResolved: (Long) -> Unit,
    ): ResolvedPlaySource? {
        val videoId = VideoIdParser.parseOrNull(key.videoId) ?: run {
            logger.w { "解析本地播放源跳过：videoId 不是数字 videoId=${key.videoId}" }
            return null
        }
        // A failed cache read is treated like an empty cache, so the method returns null instead
        // of an error.
        val entries = cachedPlayRepository.listCachesByVideo(videoId).getOrElse { error ->
            logger.w {
                "解析本地播放源时读取缓存失败，降级为空列表: videoId=${key.videoId}, episodeNum=$episodeNum, error=$error"
            }
            emptyList()
        }
        val sameEpisode = entries
            .filter {
                it.episodeNum == episodeNum && it.playerCode == key.playerCode &&
                    it.isLocallyPlayable(strictLocal, getPlainLocalPlaybackSupported())
            }
        // 开启身份校验时，确认缓存仍是当前 playerCode + episodeNum 资源的同代产物；stale 的不参与短路。
        val currentEpisode = if (checkIdentity && sameEpisode.isNotEmpty()) {
            // The guard is only queried when identity checking is on and there are candidates to
            // filter.
            identityGuard.currentEpisode(key.videoId, key.playerCode, episodeNum)
        } else {
            null
        }
        // A null currentEpisode (identity check off, or no current record) keeps every
        // same-episode entry. Otherwise the stale verdict for the current connectivity decides.
        val cached = sameEpisode.filter { entry ->
            currentEpisode == null ||
                !identityGuard.verdict(entry, currentEpisode).run {
                    if (online) staleWhenOnline else staleWhenOffline
                }
        }
        // Offline, when every same-episode cache was dropped as stale, the first entry's partId is
        // still reported before returning null. Online, nothing is reported.
        if (cached.isEmpty()) {
            // 离线时仍把同集首条缓存的 partId 交给调用方。
            if (sameEpisode.isNotEmpty() && !online) onPartResolved(sameEpisode.first().partId)
            return null
        }
        val options = cached
            .sortedBy { it.quality.code }
            .map { entry ->
                ResolvedQualityOption(
                    quality = entry.quality,
                    url = "",
                    playbackSource = entry.playbackSource,
                    partId = entry.partId,
                    parseMode = ResolvedParseMode.Local,
                )
            }
        // A requested quality is matched by code; if it is absent or not cached, the last option
        // is chosen, which after the ascending sort is the highest code. For example, cached codes
        // [1, 3, 5] with 4 requested give index 2. cached is non-empty here, so size - 1 is a
        // valid index.
        val selectedIndex = quality
            ?.let { q -> options.indexOfFirst { it.quality.sameCodeAs(q) }.takeIf { it >= 0 } }
            ?: (options.size - 1)
        val selected = options[selectedIndex]
        val playable = selected.toPlayable()
        logger.i {
            "resolve-out video=${key.videoId} ep=$episodeNum q=${selected.quality.code} " +
                "kind=${playable::class.simpleName} (local-short-circuit)"
        }
        val autoMode = qualitySelectionHelper.getPreferredQuality(key.videoId)
        val tenantDefaultQualityReady = qualitySelectionHelper.tenantDefaultQualityReady()
        return ResolvedPlaySource(
            options = options,
            selectedIndex = selectedIndex,
            primary = playable,
            watermarkExcluded = qualitySelectionHelper.autoQualityEnabled() && QualitySelectionHelper.isAutoMode(
                autoMode,
                qualitySelectionHelper.tenantDefaultQuality(),
                tenantDefaultQualityReady,
            ),
            autoQuality = QualitySelectionHelper.isAutoModeDecided(
                autoMode,
                tenantDefaultQualityReady,
            ),
        )
    }
}
