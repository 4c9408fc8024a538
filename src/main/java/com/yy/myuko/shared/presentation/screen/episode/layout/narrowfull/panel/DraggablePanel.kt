/*
 * Draws a panel pinned to the bottom of a BoxScope and moves it by a DraggablePanelState offset,
 * telling the caller about user-driven closes through onDismissRequest. The visible flag asks the
 * state to show or hide, and a snapshotFlow watcher reports each change from visible to hidden
 * that content did not start itself. The handle, the drag-area modifier handed to content, and
 * nested scrolls and flings from scrollable content all drive the same state, capped at
 * minOffsetPx. Content can close the panel through its onDismiss callback, which hides first and
 * then runs onDismissRequest and the completion callback through hideThenComplete.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.enable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
internal fun BoxScope.DraggablePanel(
    visible: Boolean,
    panelState: DraggablePanelState,
    onDismissRequest: () -> Unit,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    showDragHandle: Boolean = true,
    allowExpandFull: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    clickOutside: (() -> Boolean)? = null,
    insets: WindowInsets = WindowInsets.navigationBars.only(WindowInsetsSides.Bottom),
    content: @Composable ColumnScope.(onDismiss: (onDismissComplete: () -> Unit) -> Unit, dragAreaModifier: Modifier) -> Unit
) {
    // This scope belongs to the composition, so drag and hide coroutines launched from callbacks
    // are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    // pointerInput(Unit) below never restarts, so it reads clickOutside through this holder to see
    // the latest lambda.
    val currentOnClickOutside by rememberUpdatedState(clickOutside)
    // Keyed on panelState, so a new state starts with the flag cleared; while set it stops the
    // watcher below from sending a second dismiss for a hide that content started.
    var hideInProgress by remember(panelState) { mutableStateOf(false) }
    
    // Showing also clears hideInProgress, so a later drag-close is reported again; hide is only
    // requested while the state still reports visible.
    LaunchedEffect(visible, panelState) {
        if (visible) {
            hideInProgress = false
            panelState.show()
        } else if (panelState.isVisible) {
            panelState.hide()
        }
    }
    
    LaunchedEffect(panelState) {
        // Starting from the current value means the first emission is never taken for a
        // transition.
        var wasVisible = panelState.isVisible
        snapshotFlow { panelState.isVisible }.collect { isVisible ->
            if (wasVisible && !isVisible && !hideInProgress) {
                onDismissRequest()
            }
            wasVisible = isVisible
        }
    }
    
    val rememberedVisible = rememberUpdatedState(visible)
    // The panel stays composed while either the caller wants it or the state is still visible, so
    // a hide can finish after visible turns false.
    val isVisible by remember(panelState) {
        derivedStateOf { rememberedVisible.value || panelState.isVisible }
    }
    
    // Nothing is drawn once both are false; the effects above are already set up and keep watching
    // the state.
    if (!isVisible) return
    
    PanelNavigationBarEffect(backgroundColor)
    
    // 计算最小偏移量：根据 allowExpandFull 决定
    // allowExpandFull = true: 最小偏移量为 0（最大高度，占满可用高度）
    // allowExpandFull = false: 最小偏移量为 defaultOffsetPx（默认高度，且无法展开到最大高度）
    val minOffsetPx = if (allowExpandFull) 0f else panelState.defaultOffsetPx
    
    // Rebuilt when minOffsetPx or allowExpandFull changes, so the callbacks never use stale
    // bounds.
    val nestedScrollConnection = remember(panelState, scope, allowExpandFull, minOffsetPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Upward scroll (negative y) goes to the panel first while it sits below its top
                // limit, so the panel grows before the content scrolls; the UserInput check keeps
                // fling-driven scroll out of this path.
                if (available.y < 0 && panelState.offsetPx > minOffsetPx && source == NestedScrollSource.UserInput) {
                    val consumedDelta = panelState.dispatchRawDelta(available.y, scope, minOffsetPx)
                    return Offset(0f, consumedDelta)
                }
                
                return Offset.Zero
            }
            
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Downward scroll left over after the child, for example when the content is
                // already at its top, pulls the panel down.
                if (available.y > 0 && source == NestedScrollSource.UserInput) {
                    val consumedDelta = panelState.dispatchRawDelta(available.y, scope, minOffsetPx)
                    return Offset(0f, consumedDelta)
                }
                return Offset.Zero
            }
            
            override suspend fun onPreFling(available: Velocity): Velocity {
                // An upward fling while the panel is below its limit is fully consumed to settle
                // the panel, so the content does not fling as well.
                if (available.y < 0) {
                    val currentOffset = panelState.offsetPx
                    
                    if (currentOffset > minOffsetPx) {
                        panelState.settle(available.y, allowExpandFull)
                        return available
                    }
                }
                return Velocity.Zero
            }
            
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                val velocity = available.y
                // Velocity the child left goes to settle; a false result is treated as a close and
                // reported, and returning available marks it all consumed.
                val handled = panelState.settle(velocity, allowExpandFull)
                if (!handled) {
                    onDismissRequest()
                }
                return available
            }
        }
    }
    
    val density = LocalDensity.current
    // The Column always has the full max height; how much shows depends only on the offset.
    val panelMaxHeightDp = with(density) { panelState.maxHeightPx.toDp() }
    
    // Uses the same drag and end callbacks as the handle, so content areas given this modifier
    // move the panel the same way.
    val dragAreaModifier = panelDragArea(
        Modifier,
        onDrag = { dragAmount ->
            scope.launch {
                panelState.handleDrag(dragAmount, minOffsetPx)
            }
        },
        onDragEnd = { velocity ->
            scope.launch {
                panelState.handleFinalDragEnd(velocity, allowExpandFull, onDismissRequest)
            }
        }
    )
    
    // 点击外部区域关闭面板
    if (dismissOnClickOutside && !panelState.isClosing) {
        // Declared before the Column, so it sits underneath and only gets gestures outside the
        // panel; it is removed while the panel is closing.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // awaitEachGesture runs the block again for every new gesture, one gesture at
                    // a time.
                    awaitEachGesture {
                        dismissOnClickOutside(
                            coroutineScope = scope,
                            clickOutside = currentOnClickOutside,
                            panelState = panelState,
                            onDismissRequest = onDismissRequest
                        )
                    }
                }
        )
    }
    
    // The offset lambda reads offsetPx during placement, so dragging moves the panel without
    // recomposing it.
    Column(
        modifier = modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(panelMaxHeightDp)
            .offset { IntOffset(0, panelState.offsetPx.roundToInt()) }
            // 拦截面板区域的点击，避免穿透到外部关闭区域
            .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) {}
            .nestedScroll(nestedScrollConnection)
            .clip(MyukoTheme.shapes.medium.enable(topLeft = true, topRight = true))
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showDragHandle) {
            DraggablePanelHandle(
                onDrag = { delta ->
                    scope.launch {
                        panelState.handleDrag(delta, minOffsetPx)
                    }
                },
                onDragEnd = { velocity ->
                    scope.launch {
                        panelState.handleFinalDragEnd(velocity, allowExpandFull, onDismissRequest)
                    }
                }
            )
        }
        
        // weight(1f) gives content the height left under the handle, and the insets padding keeps
        // it clear of the navigation bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .windowInsetsPadding(insets),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content(
                { onComplete: () -> Unit ->
                    if (!hideInProgress) {
                        hideInProgress = true
                        scope.launch {
                            hideThenComplete(
                                hideBlock = { panelState.hide() },
                                onHide = onDismissRequest,
                                onComplete = onComplete
                            )
                        }
                    }
                },
                dragAreaModifier
            )
        }
    }
}

/**
 * Runs hideBlock, then onHide followed by onComplete, but only while the calling coroutine is
 * still active. For example, if the scope is cancelled during the hide, hideBlock throws a
 * CancellationException, isActive is false, the callbacks are skipped and the exception is
 * rethrown. Any other failure still runs both callbacks before it is rethrown.
 */
suspend fun hideThenComplete(
    hideBlock: suspend () -> Unit,
    onHide: () -> Unit,
    onComplete: () -> Unit,
) {
    try {
        hideBlock()
    } catch (error: Throwable) {
        if (currentCoroutineContext().isActive) {
            onHide()
            onComplete()
        }
        throw error
    }
    if (currentCoroutineContext().isActive) {
        onHide()
        onComplete()
    }
}

@Composable
private fun panelDragArea(
    modifier: Modifier,
    onDrag: (Float) -> Unit,
    onDragEnd: (Float) -> Unit
): Modifier {
    // Deltas arrive in pixels along the vertical axis, with positive values meaning downward.
    val dragState = rememberDraggableState { onDrag(it) }
    // onDragStopped passes the release velocity in pixels per second, which onDragEnd uses to
    // settle or dismiss the panel.
    return modifier.draggable(
        state = dragState,
        orientation = Orientation.Vertical,
        onDragStopped = { onDragEnd(it) }
    )
}
