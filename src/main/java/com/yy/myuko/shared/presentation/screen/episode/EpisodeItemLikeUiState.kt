package com.yy.myuko.shared.presentation.screen.episode

/** 单集点赞状态（按集号保存在 [EpisodeState.Active.episodeItemLikeStates]）。 */
data class EpisodeItemLikeUiState(
    val isLiked: Boolean = false,
    val likeCount: Int = 0,
)
