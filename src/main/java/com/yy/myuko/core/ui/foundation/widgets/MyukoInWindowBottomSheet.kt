/*
 * Shows a bottom sheet inside the current window, over a full-size scrim. The scrim fades with a
 * visibility transition, and a tap on it or the back button asks the caller to dismiss. The panel
 * slides up from the bottom edge and keeps a downward drag offset that two inputs share: dragging
 * the panel itself, and scroll the content leaves over. When a drag or fling ends, settleDrag
 * either asks to dismiss or springs the panel back. Only the caller hides the sheet, by setting
 * visible to false, which plays the exit animation.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import kotlin.math.max

/**
 * The width argument is a maximum width, because the panel fills the available width up to this
 * limit. The color parameters go straight to the panel's Surface, and scrimColor is used only for
 * the backdrop.
 */
@Composable
fun MyukoInWindowBottomSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = BottomSheetDefaults.SheetMaxWidth,
    shape: Shape = BottomSheetDefaults.ExpandedShape,
    containerColor: Color = BottomSheetDefaults.ContainerColor,
    contentColor: Color = contentColorFor(containerColor),
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    content: @Composable ColumnScope.() -> Unit
) {
    val transition = updateTransition(targetState = visible, label = "InWindowBottomSheet")
    // Composition stops only when the sheet is settled and hidden. After visible flips to false,
    // targetState is false but currentState stays true until the exit slide finishes, so the sheet
    // stays on screen while it animates out.
    if (!transition.currentState && !transition.targetState) return

    // These wrappers matter because pointerInput(Unit) and the back callback are not restarted on
    // recomposition, so they must read the latest values through these states.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)
    val currentVisible by rememberUpdatedState(visible)

    // Back is enabled only while visible is true, so during the exit animation back presses pass
    // through to other handlers.
    BackHandler(enabled = visible) {
        currentOnDismissRequest()
    }

    // The value runs from 0 to 1 and is passed as drawRect's alpha on top of scrimColor, so the
    // scrim fades in and out in step with the panel slide.
    val scrimAlpha by transition.animateFloat(
        label = "InWindowBottomSheetScrim"
    ) { isVisible ->
        if (isVisible) 1f else 0f
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("in_window_bottom_sheet_scrim")
                .drawBehind { drawRect(color = scrimColor, alpha = scrimAlpha) }
                .pointerInput(Unit) {
                    detectTapGestures {
                        // A tap during the exit animation is ignored, so one dismissal cannot
                        // trigger a second request.
                        if (currentVisible) currentOnDismissRequest()
                    }
                }
        )

        // The slide distance is fullHeight, so the panel starts and ends just below the bottom
        // edge. The top status-bar padding keeps a tall panel from growing under the status bar.
        transition.AnimatedVisibility(
            visible = { it },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top)),
            enter = slideInVertically { fullHeight -> fullHeight },
            exit = slideOutVertically { fullHeight -> fullHeight }
        ) {
            InWindowSheetPanel(
                width = width,
                shape = shape,
                containerColor = containerColor,
                contentColor = contentColor,
                onDismissRequest = { currentOnDismissRequest() },
                content = content
            )
        }
    }
}

@Composable
private fun InWindowSheetPanel(
    width: Dp,
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // dragOffset is the panel's downward displacement in pixels. Every writer here keeps it at
    // zero or above. panelHeightPx stays 0 until the first measure.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var panelHeightPx by remember { mutableIntStateOf(0) }

    // Dismisses when dragged past a quarter of the panel height or flung down fast;
    // otherwise animates the panel back to its resting position.
    val settleDrag: suspend (Float) -> Unit = { velocity ->
        if (dragOffset > 0f) {
            // The panel dismisses on a long enough drag or a fast enough downward fling, with
            // velocity in pixels per second. For example, with an 800px panel the distance
            // threshold is 200px. A 250px drag dismisses, a 150px drag at 500 px/s springs back,
            // and a 150px drag at 1500 px/s dismisses. When dragOffset is 0, nothing happens.
            if (dragOffset > panelHeightPx * 0.25f || velocity > 1200f) {
                onDismissRequest()
            } else {
                animate(
                    initialValue = dragOffset,
                    targetValue = 0f,
                    initialVelocity = velocity
                ) { value, _ ->
                    dragOffset = value
                }
            }
        }
    }

    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            // Upward scrolls first pull a dragged-down panel back before the content scrolls.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < 0f && dragOffset > 0f) {
                    // For example, with available.y = -30 and dragOffset = 20, consumed is
                    // max(-30, -20) = -20. The panel returns to 0 and the content receives the
                    // remaining -10.
                    val consumed = max(available.y, -dragOffset)
                    dragOffset += consumed
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }

            // Leftover downward user scroll drags the panel down.
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only direct user scrolling drags the panel. Leftovers from a fling of the
                // content do not pull it down.
                if (source == NestedScrollSource.UserInput && available.y > 0f) {
                    dragOffset += available.y
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * While the panel is displaced, the whole fling is consumed after settling, so the
             * content does not also fling. Otherwise Velocity.Zero leaves the fling to the
             * content.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                return if (dragOffset > 0f) {
                    settleDrag(available.y)
                    available
                } else {
                    Velocity.Zero
                }
            }
        }
    }

    // The clamp keeps the panel from moving above its resting place. For example, an offset of 10
    // with a delta of -25 becomes 0.
    val draggableState = rememberDraggableState { delta ->
        dragOffset = max(dragOffset + delta, 0f)
    }

    // The graphicsLayer translation moves only the drawing, so a drag causes no relayout and
    // panelHeightPx stays the untranslated height. Nested scroll sits outside draggable, so
    // scrolling content reports to the connection before plain drags on the panel are handled.
    Surface(
        modifier = Modifier
            .widthIn(max = width)
            .fillMaxWidth()
            .testTag("in_window_bottom_sheet_panel")
            .onSizeChanged { size -> panelHeightPx = size.height }
            .graphicsLayer { translationY = dragOffset }
            .nestedScroll(nestedScrollConnection)
            .draggable(
                state = draggableState,
                orientation = Orientation.Vertical,
                onDragStopped = { velocity -> settleDrag(velocity) }
            ),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        CompositionLocalProvider(LocalSharedTransitionScope provides null) {
            // Subtracting the IME insets removes the navigation-bar padding while the keyboard is
            // up. For example, a 48px bar with a 300px keyboard gives max(48 - 300, 0) = 0.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.navigationBars
                            .only(WindowInsetsSides.Bottom)
                            .exclude(WindowInsets.ime)
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content
            )
        }
    }
}
