/*
 * Models the detail screen's states as a closed set: idle before any fetch, loading for one video
 * id, success with the UI model plus source and permission flags, and error with a message and
 * network or not-found markers.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel

/**
 * Success defaults describe plain remote data: origin Remote, every flag false and no snapshot
 * time, so only fallback cases set them.
 */
sealed interface VideoDetailState {
    /** 尚未发起拉取。**/
    data object Idle : VideoDetailState

    /** 详情拉取中。**/
    data class Loading(
        val videoId: String,
    ) : VideoDetailState

    /**
     * 详情就绪。
     *
     * 字段含义速查：
     *  - origin: 当前显示的数据来源
     *  - remoteUnavailable: 远程不可用
     *  - pendingRemoteUpgrade: 仍有远程重试在后台进行
     *  - isFromSnapshot: 数据来自快照
     *  - removedOnServer: 剧集已从站点下架
     *  - snapshotSavedAtMs: 快照的入库时间
     *  - snapshotPlayAllowed: 快照状态下允许播放
     */
    data class Success(
        val detail: VideoDetailUiModel,
        val origin: DetailOrigin = DetailOrigin.Remote,
        val remoteUnavailable: Boolean = false,
        val pendingRemoteUpgrade: Boolean = false,
        val isFromSnapshot: Boolean = false,
        val removedOnServer: Boolean = false,
        val snapshotSavedAtMs: Long? = null,
        val snapshotPlayAllowed: Boolean = false,
        val snapshotRemoteRejected: Boolean = false,
        val firstFrameSeed: Boolean = false,
    ) : VideoDetailState

    /** 加载失败。**/
    data class Error(
        val videoId: String,
        val message: String,
        val isNetworkFailure: Boolean,
        val isNotFound: Boolean,
    ) : VideoDetailState
}
