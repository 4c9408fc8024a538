/*
 * Builds the narrow full-screen episode layout and the overlays around it: a tappable comment
 * placeholder, a full-screen comment input with a tap-to-dismiss scrim, and a playback error
 * panel. ShortDramaVerticalLayout takes the episode state, works out the active player's episode
 * list, the selected index and tag, and keeps a per-tag map of download-modal visibility. It then
 * passes all of these, with every callback, into ShortDramaVerticalLayoutContent inside a
 * BoxWithConstraints. The comment pieces send every user intent up as a CommentAction, so posting,
 * draft edits and hiding are all handled by the caller.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdPlayout
import com.yy.myuko.shared.presentation.screen.episode.selection
import org.openani.mediamp.MediampPlayer
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentDraft
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.commentDraftKey
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputComponent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputMode
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorPanelForm
import com.yy.myuko.shared.presentation.screen.episode.component.playbackErrorPanelContent

const val DefaultValue = 0

/**
 * Debug logger used by ShortDramaVerticalLayout to log one summary line each time its layout
 * inputs change.
 */
internal val VerticalLayoutLogger = logger("VerticalPlayerDebug")

/**
 * Renders a full-width, pill-shaped prompt that opens comment input when tapped. The clickable and
 * size modifiers come before padding, so the whole row, including its outer padding, accepts taps
 * and counts toward the reported size. The clip and background come after the padding, so the grey
 * pill sits inset inside it. Measured pixels are converted to Dp with the current density, and
 * passing null for the callback skips reporting.
 */
@Composable
internal fun CommentInputPlaceholder(
    onClick: () -> Unit,
    onWidthChanged: ((Dp) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { size ->
                // Reports the measured height of the placeholder.
                onWidthChanged?.invoke(
                    with(density) { size.height.toDp() },
                )
            }
            .clickable(onClick = onClick, indication = LocalFocusRingOnlyIndication.current, interactionSource = null)
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.mediumLarge,
            )
            .clip(MyukoTheme.shapes.full)
            .background(colors.bgColorSecondaryContainer),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = "你也来发一条有趣的评论吧～",
            modifier = Modifier.padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.medium,
            ),
            color = colors.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows the full-screen comment input at the bottom of the enclosing Box. The caller owns
 * expansion state, drafts and in-flight sends, and every change goes back through onCommentAction.
 */
@Composable
fun BoxScope.FullScreenCommentInputLayer(
    visible: Boolean,
    context: ReplyTargetContext?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCommentAction: (CommentAction) -> Unit,
    drafts: Map<String, CommentDraft> = emptyMap(),
    sendingKeys: Set<String> = emptySet(),
) {
    // The scrim is drawn before the AnimatedVisibility, so the input sits above it and taps on the
    // input never reach it. The scrim appears and disappears at once, while the input fades.
    if (visible) {
        // A transparent full-size layer that closes the input on any tap outside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = LocalFocusRingOnlyIndication.current,
                    interactionSource = null,
                ) { onCommentAction(CommentAction.HideInput) },
        )
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.BottomCenter),
    ) {
        // Drafts and sending state are keyed by the reply target's parent id, so a top-level
        // comment and each reply thread keep separate text.
        val draftKey = commentDraftKey(context?.parentId)
        CommentInputComponent(
            mode = CommentInputMode.FullScreen,
            replyToUserName = context?.replyToUserName,
            onSend = { content ->
                if (context != null) {
                    onCommentAction(CommentAction.PostReply(
                        content = content,
                        parentId = context.parentId,
                        rootId = context.rootId,
                        replyToUserId = context.replyToUserId,
                        replyToUserName = context.replyToUserName,
                        replyToCommentId = context.replyToCommentId,
                    ))
                } else {
                    onCommentAction(CommentAction.PostComment(content))
                }
                onCommentAction(CommentAction.HideInput)
            },
            onEscape = { onCommentAction(CommentAction.HideInput) },
            isExpanded = expanded,
            onExpandedChange = onExpandedChange,
            draftKey = draftKey,
            draft = drafts[draftKey] ?: CommentDraft(),
            onDraftChange = { text -> onCommentAction(CommentAction.UpdateDraft(draftKey, text)) },
            isSending = draftKey in sendingKeys,
        )
    }
}

/**
 * Full-size black error panel in portrait form, offering retry and feedback. Source switching is
 * turned off and its callback does nothing.
 */
@Composable
fun PagePlayerUnavailable(
    onRetry: () -> Unit,
    onFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ErrorOverlay(
        content = playbackErrorPanelContent(
            message = "播放出了点问题，重试一下",
            canSwitchSource = false,
            onSwitchSource = {},
            onRetry = onRetry,
            onFeedback = onFeedback,
        ),
        form = ErrorPanelForm.PortraitFull,
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}

/**
 * Derives episode data from state, logs layout changes, and hands everything to the content
 * composable.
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
    /** A film picked among the recommendations of the intro panel, by its id. */
    onFilmClick: (String) -> Unit = {},
    onVisibleChange: (Boolean) -> Unit = {},
    onPagerScrollingChanged: (Boolean) -> Unit = {},
    onPagerPageChanged: (Set<String>, Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Empty when there is no active player code or no current catalog. Recomputed only when either
    // of those keys changes.
    val episodes = remember(state.currentCatalog, state.activePlayerCode) {
        state.activePlayerCode?.let { playerCode -> state.currentCatalog?.getEpisodes(playerCode) }.orEmpty()
    }
    // Index of the selected episode in the active player's list, falling back to the first one
    val currentEpisodeIndex = remember(episodes, state.selection) {
        // indexOfFirst returns -1 when nothing matches both name and number, or when the list is
        // empty. For example, a selection missing from the list gives -1, which is coerced to 0.
        episodes.indexOfFirst { episode ->
            episode.episodeName == state.selection?.episodeName &&
                episode.episodeNum == state.selection?.episodeNum
        }.coerceAtLeast(0)
    }
    // Empty string when nothing is selected. Otherwise it is the tag built from the selection's
    // name and number, which also keys the download-modal map.
    val selectedTag = state.selection?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) } ?: ""
    // Download modal visibility per episode tag. Remembered without keys, so the map lives across
    // episode and player changes for as long as this layout stays in composition.
    val downloadModalOpenByEpisode = remember { mutableStateMapOf<String, Boolean>() }

        // The effect restarts whenever any key changes, including a different player instance, so
        // exactly one log line is written per change. The player's hashCode tells instances apart
        // in the log.
        LaunchedEffect(
            episodes.size,
            currentEpisodeIndex,
            selectedTag,
            state.screenMode,
            state.isPreloadEnabled,
            activePlayer,
        ) {
            VerticalLayoutLogger.d {
                "layout_state episodes=${episodes.size} " +
                    "currentIndex=$currentEpisodeIndex " +
                    "selectedTag=$selectedTag " +
                    "screenMode=${state.screenMode} " +
                    "preloadEnabled=${state.isPreloadEnabled} " +
                    "activePlayer=${activePlayer.hashCode()}"
            }
        }

        // Density is read here from the composition local and passed down explicitly to the
        // content.
        val density = LocalDensity.current

        // The box fills the size allowed by the caller's modifier, and the content composes inside
        // its constraints scope.
        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            // Arguments are passed by position, so their order must exactly match the content's
            // parameter list. Reordering either side without the other would pass values to the
            // wrong parameters, and same-typed ones such as the Boolean flags or String callbacks
            // would still compile.
            ShortDramaVerticalLayoutContent(density,commentState,currentEpisodeIndex,onCommentAction,downloadModalOpenByEpisode,selectedTag,onVisibleChange,onBack,state,activePlayer,episodes,playerPool,onFeedback,getDanmakuHostState,onAction,adPlayout,danmakuInputPlaybackController,onOpenInput,fastSkipLockState,danmakuEnabled,danmakuInputEnabled,isLocked,videoTitle,episodeTitle,onFullscreenClick,onPagerScrollingChanged,onPagerPageChanged,onEpisodeTagClick,onFilmClick)
        }
}
