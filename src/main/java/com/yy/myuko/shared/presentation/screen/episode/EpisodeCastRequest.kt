package com.yy.myuko.shared.presentation.screen.episode

/** 投屏所针对的视频与选集。 */
data class EpisodeCastIdentity(
    val videoId: String,
    val selection: EpisodeSelection,
)

/**
 * 一次投屏请求；[epoch] 比发起时保存的 castRequestEpoch 大 1，用来辨认过期的请求。
 */
data class EpisodeCastRequest(
    val epoch: Long,
    val identity: EpisodeCastIdentity,
    val resumePositionMs: Long? = null,
    val isFullCache: Boolean = false,
)
