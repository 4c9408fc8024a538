/*
 * Server side of downloads: which episodes can be downloaded, today's quota, the cache overview
 * and the download address for one episode. Every call suspends and reports failure as a
 * DownloadError on the left of an Either.
 */
package com.yy.myuko.shared.domain.download

import arrow.core.Either
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.CacheListData
import com.yy.myuko.shared.domain.download.model.DownloadEpisodesResult
import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** 下载相关的服务端数据：可下载剧集、今日配额、缓存概览与下载地址解析。 */
interface DownloadRepository {
    suspend fun getDownloadEpisodes(videoId: Long, code: String): Either<DownloadError, DownloadEpisodesResult>

    suspend fun getDownloadQuota(): Either<DownloadError, DownloadQuota>

    suspend fun getCacheList(): Either<DownloadError, CacheListData>

    /**
     * Resolves one episode, picked by video, line code, episode number and quality, into its
     * download address result.
     */
    suspend fun resolveDownload(
        videoId: Long,
        code: String,
        episodeNum: Int,
        quality: VideoQuality,
    ): Either<DownloadError, DownloadResolveResult>
}
