/*
 * Declares the video detail source. Plain and with-players fetches return Either with a
 * VideoError. Prefetch, await and invalidate let callers start a with-players load early, reuse
 * its result, or drop the cached detail.
 */
package com.yy.myuko.shared.domain.video

import arrow.core.Either
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.model.VideoDetail
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/** 视频详情（含线路）。实现在 data 层。 */
interface VideoRepository {
    suspend fun getVideoDetail(videoId: String): Either<VideoError, VideoDetail>

    suspend fun getVideoDetailWithPlayers(videoId: String): Either<VideoError, VideoDetailWithPlayers>

    /** 在后台预拉详情（含线路）。 */
    fun prefetchVideoDetailWithPlayers(videoId: String)

    /** 等待进行中的预拉结果；没有预拉或失败时为 null。 */
    suspend fun awaitPrefetchedVideoDetail(videoId: String): VideoDetailWithPlayers?

    /** 丢弃该视频的详情缓存。 */
    fun invalidateVideoDetail(videoId: String)
}
