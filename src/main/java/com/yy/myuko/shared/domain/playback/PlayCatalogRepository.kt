/*
 * Loads a line's player and episodes for a video, either awaited as an Either or prefetched in the
 * background.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.Player

/** 某视频某线路的剧集目录。实现在 data 层。 */
interface PlayCatalogRepository {
    suspend fun getPlayerSources(videoId: String, playerCode: String): Either<PlaybackError, Pair<Player, List<Episode>>>

    /**
     * Returns nothing and reports no failure.
     */
    fun prefetchPlayerSources(videoId: String, playerCode: String)

    /** 预拉；拉取成功（或缓存已可用）后调用 [onLanded]。 */
    fun prefetchPlayerSources(videoId: String, playerCode: String, onLanded: () -> Unit)
}
