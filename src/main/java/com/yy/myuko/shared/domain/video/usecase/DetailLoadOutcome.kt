package com.yy.myuko.shared.domain.video.usecase

import arrow.core.Either

import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * 详情加载结果。
 */
sealed interface DetailLoadOutcome {
    /**
     * 纯远程结果。
     */
    data class RemoteOnly(val detail: VideoDetailWithPlayers) : DetailLoadOutcome

    /**
     * 本地优先结果：[local] 用于立即渲染，[fetchRemote] 用于拉取远程最新数据。
     */
    data class LocalFirst(
        val local: VideoDetailWithPlayers,
        val fetchRemote: suspend () -> Either<VideoError, VideoDetailWithPlayers>,
        val isOnlineSnapshot: Boolean = false,
        val snapshotEpisodes: SnapshotEpisodes? = null,
        val snapshotSavedAtMs: Long? = null,
        val detailFailure: VideoError? = null,
    ) : DetailLoadOutcome

    /**
     * 只有本地数据。
     */
    data class LocalOnly(val detail: VideoDetailWithPlayers) : DetailLoadOutcome
}
