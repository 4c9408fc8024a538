/*
 * Composes a full-screen vertical episode layout from an EpisodeState. It derives the active
 * player's episode list, the selected episode's index and the selected tag. It keeps a remembered
 * map of danmaku render hosts and logs a debug line whenever the key layout inputs change. All of
 * this, plus every incoming parameter, is handed to boxContent inside a full-size
 * BoxWithConstraints.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import co.touchlab.kermit.Logger
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdPlayout
import com.yy.myuko.shared.presentation.screen.episode.selection
import org.openani.mediamp.MediampPlayer

/**
 * Its only use here is the debug layout_state line emitted by the LaunchedEffect below.
 */
private val VerticalLayoutLogger = Logger.withTag("ShortDramaVerticalLayout")

/**
 * The default onOpenInput runs the given opener at once; callers can override it to gate or delay
 * opening the danmaku input.
 */
@Composable
fun ShortDramaVerticalLayout(
    playerPool: MediampPlayerPool,
    activePlayer: MediampPlayer,
    danmakuEnabled: Boolean = false,
    danmakuInputEnabled: Boolean = false,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    onOpenInput: (() -> Unit) -> Unit = { openInput -> openInput() },
    fastSkipLockState: PlayerFastSkipLockState,
    isLocked: Boolean = false,
    videoTitle: String? = null,
    episodeTitle: String? = null,
    state: EpisodeState,
    commentState: CommentState = CommentState(),
    onCommentAction: (CommentAction) -> Unit = {},
    getDanmakuHostState: (episodeKey: String, attemptVersion: Int) -> DanmakuRenderHost,
    adPlayout: DanmakuAdPlayout? = null,
    onAction: (EpisodeAction) -> Unit,
    onBack: () -> Unit,
    onEpisodeTagClick: (String) -> Unit = {},
    onFullscreenClick: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onSpeedChange: (String) -> Unit = {},
    onVisibleChange: (Boolean) -> Unit = {},
    onPagerScrollingChanged: (Boolean) -> Unit = {},
    onPagerPageChanged: (Set<String>, Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the catalog or active player code changes. If either is null, or the
    // catalog has nothing for that code, the list is empty.
    val episodes = remember(state.currentCatalog, state.activePlayerCode) {
        state.activePlayerCode?.let { playerCode -> state.currentCatalog?.getEpisodes(playerCode) }.orEmpty()
    }
    // Index of the selected episode in the active player's list, falling back to the first one
    val currentEpisodeIndex = remember(episodes, state.selection) {
        // When nothing matches, indexOfFirst gives -1, which becomes 0. An empty list also yields
        // 0, so an index of 0 alone does not prove an episode exists.
        episodes.indexOfFirst { episode ->
            episode.episodeName == state.selection?.episodeName &&
                episode.episodeNum == state.selection?.episodeNum
        }.coerceAtLeast(0)
    }
    // Recomputed on every recomposition rather than remembered; with no selection the tag falls
    // back to "".
    val selectedTag = state.selection?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) } ?: ""
    // Survives recomposition; being a snapshot state map, writes to it trigger recomposition of
    // readers.
    val hostStateMap = remember { mutableStateMapOf<String, DanmakuRenderHost?>() }

        // Keyed on episodes.size rather than the list, so swapping in a different list of the same
        // length does not restart the effect. The body only logs.
        LaunchedEffect(
            episodes.size,
            currentEpisodeIndex,
            selectedTag,
            state.screenMode,
            state.isPreloadEnabled,
            activePlayer,
        ) {
            // The player appears by hashCode, so a changed value shows a different player instance
            // was passed in.
            VerticalLayoutLogger.d {
                "layout_state episodes=${episodes.size} " +
                    "currentIndex=$currentEpisodeIndex " +
                    "selectedTag=$selectedTag " +
                    "screenMode=${state.screenMode} " +
                    "preloadEnabled=${state.isPreloadEnabled} " +
                    "activePlayer=${activePlayer.hashCode()}"
            }
        }

        // Read here in composable scope and passed down as a plain argument.
        val density = LocalDensity.current

        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            // Arguments are positional, so this order must match boxContent's parameter list
            // exactly. Every parameter except modifier is forwarded, as modifier is already
            // applied to the box.
            boxContent(density,commentState,currentEpisodeIndex,onCommentAction,hostStateMap,selectedTag,onVisibleChange,onBack,state,activePlayer,episodes,playerPool,onFeedback,getDanmakuHostState,onAction,adPlayout,danmakuInputPlaybackController,onOpenInput,fastSkipLockState,danmakuEnabled,danmakuInputEnabled,isLocked,videoTitle,episodeTitle,onFullscreenClick,onPagerScrollingChanged,onPagerPageChanged,onSpeedChange,onEpisodeTagClick)
        }
}
