package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.isStale
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.video.model.VideoIdParser

open class ResolvePlaySourceUseCase(
    private val getLocalEpisodeCache: GetLocalEpisodeCacheUseCase,
    private val cachedPlayRepository: CachedPlayRepository,
    private val identityGuard: DownloadIdentityGuard,
) {
    private val logger = Logger.withTag("ResolvePlaySource")

    open suspend fun resolvePrepared(
        source: PreparedPlaySource,
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
        forceRefresh: Boolean = false,
        sourceHint: String? = null,
        fallbackHint: String? = null,
        allowLocal: Boolean = true,
    ): Either<PlaybackError, ResolvedPlaySource> =
        resolvePreparedInternal(source, catalog, key, quality, forceRefresh, sourceHint, fallbackHint, allowLocal, null)

    /** loadEpisode: lazy — only invoked when an AVAILABLE+complete local row needs stale-checking. */
    private suspend fun resolveLocalQuality(
        option: ResolvedQualityOption,
        key: EpisodeKey,
        index: Int,
        loadEpisode: suspend () -> Episode,
        onStale: () -> Unit,
    ): ResolvedQualityOption {
        // An unparseable videoId skips the cache lookup and returns the option unchanged.
        val videoId = VideoIdParser.parseOrNull(key.videoId) ?: return option

        val entry = getLocalEpisodeCache(
            videoId,
            index,
            option.quality,
            key.playerCode,
        )

        val localSource = entry?.playbackSource
        // 判定本地可用性：
        //   MISSING_FILE → entry 引用的物理文件已被清理 — 不能用作播放源
        //   AVAILABLE    → 下载完成的本地文件，可直接作为播放源
        //   null         → 退化为远端播放
        val localAvailability = localSource?.let { localAvailability(it) }
        // The message lambda is built only when debug logging is enabled.
        logger.d {
            localLookupLine(
                key,
                index,
                option.quality,
                entry,
                localSource,
                localAvailability,
            )
        }

        // 命中但物理文件不在了 → 删除这条缓存记录；删除失败只记日志
        if (entry != null && localAvailability == LocalAvailability.MISSING_FILE) {
            // A purge failure is only logged and never aborts resolution; a MISSING_FILE entry
            // always falls through to the remote option.
            runCatching { cachedPlayRepository.purgeStale(entry.partId) }
                .onFailure {
                    logger.w { "purge stale-entry partId=${entry.partId} failed: ${it.message}" }
                }
        }

        // AVAILABLE 且完整时按需加载剧集，校验下载身份是否已过期；过期则调起 onStale 并退回原选项。
        if (entry != null && localAvailability == LocalAvailability.AVAILABLE && !entry.isIncomplete()) {
            // This is the only call to loadEpisode, so the episode is fetched only for an
            // AVAILABLE, complete local entry.
            val episode = loadEpisode()
            // A stale download identity keeps the remote option and reports through onStale
            // instead of playing the local file; the entry is not purged here.
            if (identityGuard.isStale(entry, episode)) {
                onStale()
                return option
            }
        }

        // 仅 AVAILABLE 且完整的本地条目才作为播放源写入选项。
        val hasCache = entry != null && localAvailability == LocalAvailability.AVAILABLE && !entry.isIncomplete()
        // An incomplete or absent entry is neither purged nor used, so the option passes through
        // untouched.
        return if (hasCache) {
            option.copy(
                playbackSource = localSource,
                cachedPartId = entry.partId,
            )
        } else {
            option
        }
    }

}
