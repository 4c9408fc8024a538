/*
 * Two ports the playback state machine calls out through: one starts a quality-list fetch early
 * for an episode selection and later hands back its remote result, and the other tells the host
 * that an episode start is gated.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection

/** 画质列表预取口：起跑一次预取，之后按同一集取回仍新鲜的远程源（取不到为 null）。 */
interface QualitiesPrefetchPort {
    /**
     * fetch is a suspending lambda that yields a PlaybackError or a prepared source, and the
     * implementation decides when to run it.
     */
    fun prefetch(
        videoId: String,
        selection: EpisodeSelection,
        fetch: suspend () -> Either<PlaybackError, PreparedPlaySource>,
    )

    suspend fun take(
        videoId: String,
        selection: EpisodeSelection,
    ): PreparedPlaySource.Remote?
}

/** 前贴广告预热口：播放状态机持有它，由宿主实现。 */
interface PreRollWarmPort {
    /** 这一集起播要过广告 / 会员闸：预热按它挑下一次要准备的前贴。 */
    fun markGated(videoId: String, episodeNum: Int)
}
