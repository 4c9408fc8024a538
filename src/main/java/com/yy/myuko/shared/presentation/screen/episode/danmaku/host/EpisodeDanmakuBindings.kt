/*
 * Bundles everything one player's danmaku layers read from the episode screen into a single
 * object. Each constructor input is either kept as a public property or copied under a shorter
 * name, with no computation. The screen builds the object from its own state, and the layers read
 * the host, the visible list, likes, fold counts and ad playout from it. episodeDurationMs
 * defaults to 0 when the caller gives none.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdPlayout
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeUiState
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/** What the danmaku layers of one player need from the episode screen. */
class EpisodeDanmakuBindings(
    danmakuHostState: DanmakuRenderHost,
    visibleDanmaku: List<DanmakuUiModel>,
    val accountSession: AccountSessionSnapshot,
    val onAction: (EpisodeAction) -> Unit,
    danmakuLikeUiStates: Map<String, DanmakuLikeUiState>,
    foldCountsById: Map<String, Int>,
    danmakuAdEpisode: DanmakuAdEpisode,
    danmakuAdPlayout: DanmakuAdPlayout?,
    val episodeDurationMs: Long = 0L,
) {
    val hostState: DanmakuRenderHost = danmakuHostState
    val danmakuList: List<DanmakuUiModel> = visibleDanmaku
    val likeStates: Map<String, DanmakuLikeUiState> = danmakuLikeUiStates
    val foldCounts: Map<String, Int> = foldCountsById
    val adEpisode: DanmakuAdEpisode = danmakuAdEpisode
    /**
     * Nullable as passed in, so any layer that reads it must handle a missing playout.
     */
    val adPlayout: DanmakuAdPlayout? = danmakuAdPlayout
}
