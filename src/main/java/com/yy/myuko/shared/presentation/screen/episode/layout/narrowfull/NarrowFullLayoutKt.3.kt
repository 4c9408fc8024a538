/*
 * Helpers for the narrow full-screen vertical episode layout. They read and write the Compose
 * state that the layout shares: the episode-panel and comment open flags, a sheet flag, the
 * measured inset, a refresh tick and a pending page index. Back presses close one layer at a time,
 * starting with comment overlays, then the comment panel, then the episode panel. While a panel
 * collapses, the video frame may be pinned; the slot shift, slot height and picture scale are
 * derived from frame targets with and without panel coverage. Pager changes consume the pending
 * index and dispatch episode selection, and disposal resets the frame callbacks.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSelectEpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeSurfaceFreezeSupported

/**
 * Used by the collapse-pin check to log its decision and the inputs it used.
 */
internal val VerticalLayoutLogger: Logger = Logger.withTag("VerticalLayout")

/**
 * Assigns name and number as one pair, so readers never see a new name with an old number.
 */
internal fun setCurrentEpisode(state: MutableState<Pair<String, Int>>, pair: Pair<String, Int>) {
    state.value = pair
}

/**
 * Null means no target page is set.
 */
internal fun getTargetPageIndex(state: MutableState<Int?>): Int? = state.value

internal fun setTargetPageIndex(state: MutableState<Int?>, index: Int?) {
    state.value = index
}

private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readPanelVisible(panelState: DraggablePanelState): Boolean = panelState.isVisible

internal fun getPanelVisible(state: State<Boolean>): Boolean = state.value

// Closes the innermost open layer first; returns false when nothing was open to close.
private fun handleBackPress(
    commentState: CommentState,
    onCommentAction: (CommentAction) -> Unit,
    commentPanelState: DraggablePanelState,
    episodePanelState: DraggablePanelState,
    commentOpenState: MutableState<Boolean>,
    panelOpenState: MutableState<Boolean>,
): Boolean {
    // Comment overlays are checked in a fixed order: input, report, menu, detail. Each applies
    // only while the comment flag is set, and the first match is the only one handled. Example:
    // with both input and menu showing, one press sends HideInput and the next sends HideMenu.
    if (isCommentOpen(commentOpenState) && commentState.isInputVisible) {
        onCommentAction(CommentAction.HideInput)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.reportTargetComment != null) {
        onCommentAction(CommentAction.DismissReport)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.menuVisibleCommentId != null) {
        onCommentAction(CommentAction.HideMenu)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.detailComment != null) {
        onCommentAction(CommentAction.CloseDetail)
        return true
    }
    // This branch is taken only when comments are neither flagged open nor visible. It returns
    // false only if the episode panel is also neither flagged nor visible. Otherwise it clears the
    // episode flag, including when the panel is merely still visible.
    if (!isCommentOpen(commentOpenState) && !commentPanelState.isVisible) {
        if (!getPanelOpen(panelOpenState) && !episodePanelState.isVisible) {
            return false
        }
        setPanelOpen(panelOpenState, false)
        return true
    }
    // Reached when the comment flag is set or the comment panel is still visible. DismissReport
    // and HideMenu are sent whether or not either was showing.
    setCommentOpen(commentOpenState, false)
    onCommentAction(CommentAction.DismissReport)
    onCommentAction(CommentAction.HideMenu)
    return true
}

/**
 * Counts a panel as shown from its open flag or its visibility, so a panel still animating out
 * keeps this true.
 */
private fun isAnyPanelShown(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    panelOpenState: MutableState<Boolean>,
    commentOpenState: MutableState<Boolean>,
): Boolean = getPanelOpen(panelOpenState) || isCommentOpen(commentOpenState) ||
    episodePanelState.isVisible || commentPanelState.isVisible

private fun getAnyPanelShown(state: State<Boolean>): Boolean = state.value

private fun createCommentOpenState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * && binds tighter than ||, so the episode side needs the panel open or visible, not closing, and
 * the sheet flag false. The comment side ignores the sheet flag. Example: sheet flag true with
 * comments open and not closing still gives true.
 */
private fun isPanelActive(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    panelOpenState: MutableState<Boolean>,
    sheetFlagState: MutableState<Boolean>,
    commentOpenState: MutableState<Boolean>,
): Boolean = (getPanelOpen(panelOpenState) || episodePanelState.isVisible) && !episodePanelState.isClosing &&
    !getSheetFlag(sheetFlagState) ||
    (isCommentOpen(commentOpenState) || commentPanelState.isVisible) && !commentPanelState.isClosing

internal fun getPanelActive(state: State<Boolean>): Boolean = state.value

private fun readPanelActive(state: State<Boolean>): Boolean = getPanelActive(state)

private fun readSheetFlag(state: MutableState<Boolean>): Boolean = getSheetFlag(state)

internal fun getDerivedSheetFlag(state: State<Boolean>): Boolean = state.value

/**
 * The consumed check runs at call time, so the action sees the latest state.
 */
private fun invokeUnlessConsumed(isConsumed: () -> Boolean, action: () -> Unit) {
    if (!isConsumed()) {
        action()
    }
}

internal fun getMeasuredInsetPx(state: MutableIntState): Int = state.intValue

private fun isCommentOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMeasuredInsetPx(state: MutableIntState, px: Int) {
    state.intValue = px
}

// Only positive measurements replace the stored inset.
private fun updateMeasuredInsetPx(state: MutableIntState, px: Int) {
    // Zero or negative readings keep the previous inset, so a transient 0 during layout does not
    // erase a real value.
    if (px > 0) {
        setMeasuredInsetPx(state, px)
    }
}

private fun getAnimatedValue(state: State<Float>): Float = state.value

/**
 * The probe receives whether a vertical collapse is in progress, plus the allow check as a lambda
 * for it to call.
 */
private fun isCollapsePinned(
    probe: VerticalVideoFrameProbe,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    sheetFlagState: MutableState<Boolean>,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    containerWidthPx: Float,
    canFreezeSurface: () -> Boolean,
    pictureAspect: Float?,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
    frameAspect: VerticalFrameAspect,
): Boolean = probe.pinned(
    verticalCollapseInProgress(getSheetFlag(sheetFlagState), episodePanelState, commentPanelState),
) {
    isCollapsePinAllowed(
        containerHeightPx,
        baseFrameHeightPx,
        episodePanelState,
        commentPanelState,
        probe,
        containerWidthPx,
        canFreezeSurface,
        pictureAspect,
        derivedSheetFlagState,
        insetState,
        frameAspect,
    )
}

private fun isCollapsePinAllowed(
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    probe: VerticalVideoFrameProbe,
    containerWidthPx: Float,
    canFreezeSurface: () -> Boolean,
    pictureAspect: Float?,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
    frameAspect: VerticalFrameAspect,
): Boolean {
    // A false sheet flag means the measured inset is part of the frame target and is subtracted
    // below.
    val sheetFlag = getDerivedSheetFlag(derivedSheetFlagState)
    val targetPx = verticalVideoFrameTargetPx(
        containerHeightPx,
        baseFrameHeightPx,
        verticalDetailPanelCoverage(episodePanelState, commentPanelState),
        getMeasuredInsetPx(insetState),
        !sheetFlag,
        probe.maxHeightOr(containerHeightPx.toInt()),
    )
    var canScale = false
    // Example: a target of 600 with inset 40 gives 560 when the sheet flag is false and 600 when
    // it is true.
    val playAreaStart = targetPx - (if (!sheetFlag) getMeasuredInsetPx(insetState) else 0)
    // A probe width of zero or less is treated as unmeasured, and the container width is used
    // instead.
    val maxWidthPx = if (probe.maxWidthPx > 0) {
        probe.maxWidthPx
    } else {
        containerWidthPx.toInt()
    }
    // canFreezeSurface is not called when surface freezing is unsupported, because &&
    // short-circuits.
    if (episodeSurfaceFreezeSupported && canFreezeSurface()) {
        canScale = true
    }
    val pinAllowed = verticalCollapsePinAllowed(pictureAspect, maxWidthPx, playAreaStart, canScale)
    VerticalLayoutLogger.d {
        "collapse_pin pin=$pinAllowed aspect=$pictureAspect aspectSrc=${frameAspect.source}" +
            " width=$maxWidthPx playAreaStart=$playAreaStart canScale=$canScale"
    }
    return pinAllowed
}

internal fun setCommentOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readPanelCoverage(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
): Float = verticalDetailPanelCoverage(episodePanelState, commentPanelState)

private fun readMeasuredInsetPx(state: MutableIntState): Int = getMeasuredInsetPx(state)

/**
 * Inverse of the derived sheet flag, matching how the target calculations decide whether to
 * include the inset.
 */
private fun readInsetIncluded(state: State<Boolean>): Boolean = !getDerivedSheetFlag(state)

private fun computeSlotShiftPx(
    isPinned: () -> Boolean,
    probe: VerticalVideoFrameProbe,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
): Int {
    // The shift is taken between the target at the current panel coverage and the target at zero
    // coverage, both with the same inset and height limit. When the frame is not pinned, the shift
    // is 0.
    if (isPinned()) {
        val includeInset = !getDerivedSheetFlag(derivedSheetFlagState)
        val maxHeightPx = probe.maxHeightOr(containerHeightPx.toInt())
        return verticalVideoSlotShiftPx(
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                verticalDetailPanelCoverage(episodePanelState, commentPanelState),
                getMeasuredInsetPx(insetState),
                includeInset,
                maxHeightPx,
            ),
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                0f,
                getMeasuredInsetPx(insetState),
                includeInset,
                maxHeightPx,
            ),
        )
    }
    return 0
}

// Returns -1 while the frame is not pinned.
private fun computeSlotHeightPx(
    isPinned: () -> Boolean,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    probe: VerticalVideoFrameProbe,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
): Int {
    // The inset passed alongside the target follows the same sheet-flag rule as the play-area
    // start in the pin check.
    if (isPinned()) {
        val sheetFlag = getDerivedSheetFlag(derivedSheetFlagState)
        return probe.slotHeightFor(
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                verticalDetailPanelCoverage(episodePanelState, commentPanelState),
                getMeasuredInsetPx(insetState),
                !sheetFlag,
                probe.maxHeightOr(containerHeightPx.toInt()),
            ),
            if (!sheetFlag) getMeasuredInsetPx(insetState) else 0,
        )
    }
    return -1
}

// The single-slot array holds the slot height provider so it can be swapped after creation.
private fun storeSlotHeightProvider(holder: Array<() -> Int>, provider: () -> Int) {
    holder[0] = provider
}

/**
 * The provider is read from the holder on every call, so a provider stored later takes effect on
 * the next scale computation. The holder must be filled before this is called.
 */
private fun computePinnedPictureScale(
    pictureAspect: Float?,
    holder: Array<() -> Int>,
    widthPx: Float,
    heightPx: Float,
): Float = verticalPinnedPictureScale(pictureAspect, widthPx, heightPx, holder[0]())

private fun onSlotHeightMeasured(probe: VerticalVideoFrameProbe, heightPx: Int) {
    probe.recordSlotHeight(heightPx)
}

private fun getRefreshTick(state: MutableIntState): Int = state.intValue

private fun setRefreshTick(state: MutableIntState, tick: Int) {
    state.intValue = tick
}

/**
 * Any write of the tick makes readers of the state observe a change, even though the number itself
 * carries no meaning here.
 */
private fun incrementRefreshTick(state: MutableIntState) {
    setRefreshTick(state, getRefreshTick(state) + 1)
}

private fun openEpisodePanelOnTab(
    tabState: MutableState<VerticalSelectEpisodeTab>,
    panelOpenState: MutableState<Boolean>,
    tab: VerticalSelectEpisodeTab,
) {
    // The tab is set before the panel opens, so the panel's first frame already shows the
    // requested tab.
    setVerticalTab(tabState, tab)
    setPanelOpen(panelOpenState, true)
}

private fun openComments(commentOpenState: MutableState<Boolean>) {
    setCommentOpen(commentOpenState, true)
}

private fun updateFlagEntry(key: String?, flags: SnapshotStateMap<String, Boolean>, enabled: Boolean) {
    // A null key shares an entry with the empty-string key.
    val entryKey = key ?: ""
    // Disabling removes the key instead of storing false, so the map holds only enabled keys.
    if (enabled) {
        flags[entryKey] = true
    } else {
        flags.remove(entryKey)
    }
}

private fun pageCount(items: List<*>): Int = items.size

// Consumes the pending page index and reports whether this page change came from a panel.
private fun isPageChangeFromPanel(
    episodePanelState: DraggablePanelState,
    pendingIndexState: MutableState<Int?>,
    panelOpenState: MutableState<Boolean>,
    page: Int,
): Boolean {
    // The pending index is cleared on every call, even when it does not match. Example: pending 3
    // and page 3 gives true once; a second call for page 3 gives true only if the episode panel is
    // open or visible.
    val pendingIndex = getPendingEpisodeIndex(pendingIndexState)
    val matchesPending = pendingIndex != null && page == pendingIndex
    setPendingEpisodeIndex(pendingIndexState, null)
    return matchesPending || getPanelOpen(panelOpenState) || episodePanelState.isVisible
}

private fun onPageSelected(
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    nowMillis: () -> Long,
    onAction: (EpisodeAction) -> Unit,
    switchPendingState: MutableState<PanelEpisodeSwitchPending>,
    page: Int,
) {
    // An out-of-range page returns early, with no change to the pending switch and no action
    // dispatched.
    val episode = episodes.getOrNull(page) ?: return
    // The pending switch is updated before SelectEpisode is dispatched, so handlers of that action
    // see the new pending value.
    setSwitchPending(
        switchPendingState,
        nextSwipeEpisodeSwitchPending(getSwitchPending(switchPendingState), page, currentIndex, nowMillis()),
    )
    onAction(EpisodeAction.SelectEpisode(episode.episodeName, episode.episodeNum))
}

internal fun getLatestToggleCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

internal fun getLatestSelectionCallback(
    state: State<(Set<String>, Float) -> Unit>,
): (Set<String>, Float) -> Unit = state.value

/**
 * Callbacks are read from their state when disposal runs, so a callback replaced after the effect
 * started still receives the reset. The reset is false for the toggle, and an empty set with 0f
 * for the selection.
 */
private fun DisposableEffectScope.disposeFrameCallbacks(
    toggleCallbackState: State<(Boolean) -> Unit>,
    selectionCallbackState: State<(Set<String>, Float) -> Unit>,
): DisposableEffectResult = onDispose {
    getLatestToggleCallback(toggleCallbackState)(false)
    getLatestSelectionCallback(selectionCallbackState)(emptySet(), 0f)
}
