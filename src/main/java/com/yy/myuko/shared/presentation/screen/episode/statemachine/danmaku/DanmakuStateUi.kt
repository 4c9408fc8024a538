/*
 * Derives the views the UI reads from a DanmakuState and resets the state on an account change.
 * The visible list is computed by running the danmaku list through the feature stages. The UI
 * getter falls back in order: a ready list, then a per-episode recall, then a cache. Fold counts
 * exist only when the fold preview is a FoldedDanmakuList. The account reset returns a copy, so
 * the state passed in is unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuFeatures
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local.FoldedDanmakuList
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeUiState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.VisibleDanmakuFallback
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.runStages
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/** 可见弹幕：[DanmakuState.danmakuList] 依次经过 [EpisodeDanmakuFeatures.listStages]。 */
internal fun computeVisibleDanmakuList(state: DanmakuState): List<DanmakuUiModel> =
    runStages(EpisodeDanmakuFeatures.listStages, state, state.danmakuList)

/**
 * UI 读取的可见列表：已准备好则用它，否则先用同一集最近交给 UI 的列表，都没有时就地计算。
 */
val DanmakuState.visibleDanmakuListForUi: List<DanmakuUiModel>
    get() = visibleDanmakuListReadyOrNull
        ?: VisibleDanmakuFallback.recall(currentEpisodeTag)
        ?: visibleDanmakuListCache

/** 折叠预览中每条保留弹幕的折叠总数。 */
val DanmakuState.foldCountsByIdForUi: Map<String, Int>
    get() = (foldPeekForUi as? FoldedDanmakuList)?.countsById ?: emptyMap()

/**
 * Returns the stored cache as it is; nothing is recomputed on read.
 */
val DanmakuState.danmakuLikeUiStates: Map<String, DanmakuLikeUiState>
    get() = danmakuLikeUiStatesCache

/** 换账号：换上新会话，丢弃与旧账号绑定的点赞标记与作者屏蔽列表。 */
fun invalidateForAccountSession(
    state: DanmakuState,
    accountSession: AccountSessionSnapshot,
): DanmakuState = state.copy(
    accountSession = accountSession,
    likeMarks = emptyMap(),
    blockedAuthors = emptyList(),
)

/**
 * Without this JVM name, the extension and the two-argument top-level function would compile to
 * the same static signature (DanmakuState, AccountSessionSnapshot) and clash.
 */
@JvmName("invalidateStateForAccountSession")
fun DanmakuState.invalidateForAccountSession(accountSession: AccountSessionSnapshot): DanmakuState =
    invalidateForAccountSession(this, accountSession)
