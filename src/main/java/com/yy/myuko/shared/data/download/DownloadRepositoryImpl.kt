package com.yy.myuko.shared.data.download

import arrow.core.Either
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.mapper.toDomain
import com.yy.myuko.shared.data.download.model.DownloadResolveRequest
import com.yy.myuko.shared.domain.download.DownloadRepository
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.error.toDownloadError
import com.yy.myuko.shared.domain.download.model.CacheListData
import com.yy.myuko.shared.domain.download.model.DownloadEpisodesResult
import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** [DownloadRepository] over [DownloadApi]: replies mapped to the domain, errors to [DownloadError]. */
class DownloadRepositoryImpl(private val api: DownloadApi) : DownloadRepository {
    /**
     * videoId and code are passed through unchanged; DownloadApi turns videoId into a string.
     */
    override suspend fun getDownloadEpisodes(videoId: Long, code: String): Either<DownloadError, DownloadEpisodesResult> =
        api.episodes(videoId, code).map { it.toDomain() }.mapLeft { it.toDownloadError() }

    /**
     * Takes no arguments; the API sends an empty JSON object as params.
     */
    override suspend fun getDownloadQuota(): Either<DownloadError, DownloadQuota> =
        api.quota().map { it.toDomain() }.mapLeft { it.toDownloadError() }

    /**
     * Like getDownloadQuota, this has no parameters and does one call that is mapped the same way.
     */
    override suspend fun getCacheList(): Either<DownloadError, CacheListData> =
        api.cacheList().map { it.toDomain() }.mapLeft { it.toDownloadError() }

    /**
     * videoId is stringified into DownloadResolveRequest, and quality is sent by its code, so the
     * request model carries only plain values.
     */
    override suspend fun resolveDownload(
        videoId: Long,
        code: String,
        episodeNum: Int,
        quality: VideoQuality,
    ): Either<DownloadError, DownloadResolveResult> =
        api.resolve(DownloadResolveRequest(videoId.toString(), code, episodeNum, quality.code))
            .map { it.toDomain() }
            .mapLeft { it.toDownloadError() }
}
