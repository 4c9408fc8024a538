/*
 * Builds the vertical short-drama layer: two draggable bottom panels, one for picking episodes and
 * reading title details and one for comments, plus a comment input bar that slides in under the
 * comment panel. ShortDramaVerticalLayout creates all shared state as Compose state holders and
 * passes them to three private content builders, which write into them from their click and
 * measuring callbacks. The input bar reports its height into shared state, and the comment panel
 * reads it back to reserve bottom space only while the bar shows. Picking an episode records the
 * choice and the index to return to, then hands the caller's handler to hidePanel.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.LocalCastOccupancy
import com.yy.myuko.shared.presentation.screen.episode.castDisplayEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalCommentPanelContent
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSelectEpisodePanelContent
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSelectEpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.rememberDraggablePanelState
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.recommendations
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData

/**
 * Holds all panel state for the layout, so both panels and the input bar share one set of holders
 * for their visibility, the picked episode and the measured input height.
 */
@Composable
private fun ShortDramaVerticalLayout(
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    currentEpisodeNum: Int,
    totalEpisodes: Int,
    episodeState: EpisodeState,
    commentState: CommentState,
    onCommentAction: (CommentAction) -> Unit,
    onTagClick: (String) -> Unit,
    onFilmClick: (String) -> Unit,
    onPanelEpisodeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Remembered outside the Box so the same gate instance survives every recomposition of this
    // layout and is shared with the episode panel's click handler.
    val controlsReturnGate = remember { VerticalControlsReturnGate() }

    Box(modifier = modifier) {
        // Only this flag is saveable, so the episode panel's open state survives activity
        // recreation; every other holder below starts over with its initial value.
        val selectEpisodePanelVisible = rememberSaveable { mutableStateOf(false) }
        val panelVisible = remember { mutableStateOf(false) }
        val commentPanelDragging = remember { mutableStateOf(false) }
        // Starts at 0.dp and stays there until the input placeholder reports its measured height.
        val inputHeight = remember { mutableStateOf(0.dp) }
        val tabState = remember { mutableStateOf(VerticalSelectEpisodeTab.Episodes) }
        val panelEpisodeSwitched = remember { mutableStateOf(false) }
        // Name and number of the last episode picked in the panel, or null if none has been picked
        // yet.
        val pendingPanelEpisode = remember { mutableStateOf<Pair<String, Int>?>(null) }
        // Index to go back to after a panel switch, or null when there is nothing to return to.
        val returnIndexState = remember { mutableStateOf<Int?>(null) }
        // The click action is handed to hidePanel as a lambda and can run after this composition,
        // so reading through this State yields the newest callback instead of the one captured at
        // first composition.
        val onPanelEpisodeClickState = rememberUpdatedState(onPanelEpisodeClick)
        val selectEpisodePanelState = rememberDraggablePanelState()
        val commentPanelState = rememberDraggablePanelState()

        // Dismissing by drag only clears the visibility flag; tag, episode and film clicks close
        // the panel through hidePanel instead.
        DraggablePanel(
            visible = selectEpisodePanelVisible.value,
            state = selectEpisodePanelState,
            onDismiss = { selectEpisodePanelVisible.value = false },
        ) { hidePanel, dragAreaModifier ->
            draggablePanelContent(
                episodes = episodes,
                currentEpisodeNum = currentEpisodeNum,
                episodeState = episodeState,
                totalEpisodes = totalEpisodes,
                onTagClick = onTagClick,
                currentIndex = currentIndex,
                onPanelEpisodeClickState = onPanelEpisodeClickState,
                onFilmClick = onFilmClick,
                density = density,
                controlsReturnGate = controlsReturnGate,
                pendingPanelEpisode = pendingPanelEpisode,
                panelEpisodeSwitched = panelEpisodeSwitched,
                returnIndexState = returnIndexState,
                tabState = tabState,
                panelState = selectEpisodePanelState,
                hidePanel = hidePanel,
                dragAreaModifier = dragAreaModifier,
            )
        }

        // Dismissing the comment panel also sends DismissReport, so report state is cleared
        // together with the panel rather than left for its next opening.
        DraggablePanel(
            visible = panelVisible.value,
            state = commentPanelState,
            onDismiss = {
                panelVisible.value = false
                onCommentAction(CommentAction.DismissReport)
            },
            onDraggingChange = { commentPanelDragging.value = it },
        ) { hidePanel, dragAreaModifier ->
            commentPanelContent(
                commentState = commentState,
                onAction = onCommentAction,
                panelVisible = panelVisible,
                panelHeight = inputHeight,
                hidePanel = hidePanel,
                dragAreaModifier = dragAreaModifier,
            )
        }

        // Slides in and out by half the bar's own height and shows only while the comment panel is
        // open and the full input is not.
        AnimatedVisibility(
            visible = panelVisible.value && !commentState.isInputVisible,
            enter = slideInVertically { it / 2 },
            exit = slideOutVertically { it / 2 },
        ) {
            commentInputAnimatedContent(
                commentState = commentState,
                onAction = onCommentAction,
                panelHeight = inputHeight,
            )
        }
    }
}

/**
 * Maps nullable video details to plain values and wires panel clicks to shared state. The last
 * argument converts the panel's default offset to dp after clamping negatives, so -20f gives 0.dp
 * and 300f at density 2 gives 150.dp.
 */
@Composable
private fun ColumnScope.draggablePanelContent(
    episodes: List<EpisodeUiItem>,
    currentEpisodeNum: Int,
    episodeState: EpisodeState,
    totalEpisodes: Int,
    onTagClick: (String) -> Unit,
    currentIndex: Int,
    onPanelEpisodeClickState: State<() -> Unit>,
    onFilmClick: (String) -> Unit,
    density: Density,
    controlsReturnGate: VerticalControlsReturnGate,
    pendingPanelEpisode: MutableState<Pair<String, Int>?>,
    panelEpisodeSwitched: MutableState<Boolean>,
    returnIndexState: MutableState<Int?>,
    tabState: MutableState<VerticalSelectEpisodeTab>,
    panelState: DraggablePanelState,
    hidePanel: (() -> Unit) -> Unit,
    dragAreaModifier: Modifier,
) {
    // The episode number shown in the panel comes from castDisplayEpisodeNum with the cast
    // occupancy local, not straight from currentEpisodeNum.
    val castDisplaySetNumber = castDisplayEpisodeNum(LocalCastOccupancy.current, currentEpisodeNum)

    // While videoDetailData is null, text and list fields fall back to empty, the score to 0.0f,
    // and the meta, status and badge fields stay null.
    VerticalSelectEpisodePanelContent(
        episodes,
        castDisplaySetNumber,
        episodeState.videoDetailData?.title.orEmpty(),
        episodeState.videoDetailData?.coverUrl,
        episodeState.videoDetailData?.description.orEmpty(),
        episodeState.videoDetailData?.tags.orEmpty(),
        episodeState.videoDetailData?.director.orEmpty(),
        episodeState.videoDetailData?.actors.orEmpty(),
        episodeState.videoDetailData?.formattedScore.orEmpty(),
        episodeState.videoDetailData?.scoreValue ?: 0.0f,
        totalEpisodes,
        episodeState.videoDetailData?.metaText,
        episodeState.videoDetailData?.metaTextWithoutDuplicatedTags,
        episodeState.videoDetailData?.episodeStatusText(totalEpisodes),
        episodeState.videoDetailData?.badgeTag,
        episodeState.recommendations,
        { tagName ->
            hidePanel { onTagClick(tagName) }
        },
        { episode ->
            pendingPanelEpisode.value = episode.episodeName to episode.episodeNum
            panelEpisodeSwitched.value = true
            controlsReturnGate.skipPending()
            // indexOfFirst yields -1 when no listed episode matches both name and number. With
            // currentIndex 3, picking index 5 stores 3, while picking index 3 or an unlisted
            // episode stores null.
            val index =
                episodes.indexOfFirst {
                    it.episodeName == episode.episodeName && it.episodeNum == episode.episodeNum
                }
            // Keep the index played before the switch, only when the picked episode is another listed one
            returnIndexState.value = currentIndex.takeIf { index >= 0 && index != it }
            // The caller's handler is passed to hidePanel instead of being called here, and it is
            // read from the State when it runs.
            hidePanel { onPanelEpisodeClickState.value() }
        },
        { film ->
            hidePanel { onFilmClick(film.id) }
        },
        Modifier.weight(1f),
        tabState.value,
        dragAreaModifier,
        with(density) { panelState.defaultOffsetPx.coerceAtLeast(0f).toDp() },
    )
}

/**
 * Bottom space for the input bar is reserved only while the comment panel is open and the full
 * input is hidden; otherwise it is 0.dp, so no gap is left when the bar is not shown.
 */
@Composable
private fun ColumnScope.commentPanelContent(
    commentState: CommentState,
    onAction: (CommentAction) -> Unit,
    panelVisible: MutableState<Boolean>,
    panelHeight: MutableState<Dp>,
    hidePanel: (() -> Unit) -> Unit,
    dragAreaModifier: Modifier,
) {
    // The input placeholder height only applies while the panel is shown and the input is hidden
    val currentInputHeight = if (panelVisible.value && !commentState.isInputVisible) panelHeight.value else 0.dp

    // The close action hides the panel with no follow-up action.
    VerticalCommentPanelContent(
        commentState,
        { hidePanel {} },
        Modifier.weight(1f),
        onAction,
        dragAreaModifier,
        currentInputHeight,
    )
}

/**
 * The bar's measured height goes into the shared holder that commentPanelContent reads, and a tap
 * opens the full input for the current reply target.
 */
@Composable
private fun commentInputAnimatedContent(
    commentState: CommentState,
    onAction: (CommentAction) -> Unit,
    panelHeight: MutableState<Dp>,
) {
    // The page background and navigation-bar padding keep the bar opaque and above the system
    // navigation area.
    CommentInputPlaceholder(
        { onAction(CommentAction.ShowInput(commentState.replyTargetContext)) },
        { panelHeight.value = it },
        Modifier.background(MyukoTheme.colorScheme.bgColorPage).navigationBarsPadding(),
    )
}
