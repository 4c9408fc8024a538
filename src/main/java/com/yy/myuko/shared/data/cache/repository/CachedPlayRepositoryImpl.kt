/*
 * Reads download records from VideoCacheLookup and turns each part into a CachedEpisodeEntry,
 * either once or as a live flow. Video-level metadata comes from the download task plus the media
 * library's title, and purging is handed to VideoDownloadManager.
 */
package com.yy.myuko.shared.data.cache.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.incompleteSkippedIndices
import com.yy.myuko.business.videodownload.persistence.VideoCacheLookup
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.model.CachedVideoMeta
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 本地下载记录（video_part）读成缓存条目；已完成的条目带本地播放源。 */
class CachedPlayRepositoryImpl(
    private val lookup: VideoCacheLookup,
    private val videoDownloadManager: VideoDownloadManager,
    private val mediaLibraryRepository: MediaLibraryRepository,
) : CachedPlayRepository {
    /**
     * Takes only the first emission of the observing flow as a one-shot snapshot. Cancellation is
     * rethrown so it is not reported as a Persistence error, while any other exception becomes
     * one.
     */
    override suspend fun listCachesByVideo(videoId: Long): Either<DomainError, List<CachedEpisodeEntry>> =
        try {
            Either.Right(lookup.observePartsByVideo(videoId).first().map { it.toEntry() })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Either.Left(DomainError.Persistence(e))
        }

    /**
     * Remaps every emission, so changes in the download records reach observers.
     */
    override fun observeVideoCaches(videoId: Long): Flow<List<CachedEpisodeEntry>> =
        lookup.observePartsByVideo(videoId).map { parts -> parts.map { it.toEntry() } }

    /**
     * Returns no meta when there is no download task. A missing title becomes empty, and
     * defaultAspectRatio is always null here.
     */
    override suspend fun getVideoMeta(videoId: Long): CachedVideoMeta? {
        val task = lookup.getTask(videoId) ?: return null
        return CachedVideoMeta(
            videoId = videoId,
            title = mediaLibraryRepository.getVideoTitle(videoId).orEmpty(),
            coverUrl = task.coverUrl,
            coverLocalPath = task.coverLocalPath,
            defaultAspectRatio = null,
            isLocalOnly = task.localOnly,
        )
    }

    override suspend fun purgeStale(partId: Long) {
        videoDownloadManager.delete(partId)
    }

    private fun VideoPartEntity.toEntry(): CachedEpisodeEntry {
        // valueOf throws on an unknown status string, so such a string falls back to PENDING
        // instead of failing the whole list.
        val cacheStatus = runCatching { CacheStatus.valueOf(status) }.getOrDefault(CacheStatus.PENDING)
        // The episode name is built from the number alone, playerName repeats playerCode, and a
        // missing quality label shows the quality code instead.
        return CachedEpisodeEntry(
            partId = id,
            videoId = vid,
            episodeNum = episodeNum,
            episodeName = "第${episodeNum}集",
            playerCode = playerCode,
            playerName = playerCode,
            quality = VideoQuality(code = quality, label = qualityLabel ?: quality),
            status = cacheStatus,
            progress = progress,
            totalBytes = totalBytes,
            downloadedBytes = downloadedBytes,
            playbackSource = videoDownloadManager.playbackSource(this),
            errorMessage = errorMessage,
            missingSegmentIndices = incompleteSkippedIndices(errorMessage),
        )
    }
}
