package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface

/**
 * Scaffold for the vertical (portrait) video player.
 *
 * The content area takes the height left above [bottomBar] and is clipped to the medium shape.
 * Inside it, from bottom to top: [background], a dark vertical gradient, [video] (padded from
 * the top by [controlsPadding]), [overlay], the controls column ([topBar], then
 * [bottomControls] and [sideControls] side by side at the bottom) and [progressBar].
 * [animatedOverlay] fades in and out with [showControls] above everything.
 *
 * When [showControls] is false the controls are cleared from semantics, fade out and are then
 * no longer placed; [bottomBar] is hidden at once and collapses to zero height.
 * [progressBar] receives the distance from the top of the content area to the bottom of
 * [topBar] while the controls are shown, or null otherwise.
 * [onWidthChanged] receives the measured height of the bottom bar.
 */
@Composable
fun VerticalVideoScaffold(
    modifier: Modifier = Modifier,
    background: @Composable BoxScope.() -> Unit = {},
    video: @Composable BoxScope.() -> Unit = {},
    topBar: @Composable () -> Unit = {},
    sideControls: @Composable ColumnScope.() -> Unit = {},
    bottomControls: @Composable ColumnScope.() -> Unit = {},
    bottomBar: @Composable ColumnScope.() -> Unit = {},
    overlay: @Composable BoxScope.() -> Unit = {},
    animatedOverlay: @Composable BoxScope.() -> Unit = {},
    showControls: Boolean = true,
    controlsPadding: Dp = 0.dp,
    backgroundColor: Color = Color.Black,
    progressBar: @Composable BoxScope.(getProgressOffset: () -> Dp?) -> Unit = {},
    onWidthChanged: (Int) -> Unit = {},
) {
    OnDarkSurface {
        val density = LocalDensity.current
        var contentTopY by remember { mutableFloatStateOf(0f) }
        var topBarBottomY by remember { mutableFloatStateOf(0f) }
        val currentShowControls by rememberUpdatedState(showControls)
        val currentDensity by rememberUpdatedState(density)
        // Starting at the current flag means the first frame shows the controls at their final
        // alpha instead of animating in from the opposite state.
        val alphaAnim = remember { Animatable(if (showControls) 1f else 0f) }
        // A change of showControls cancels the running animation, so each new animation starts
        // from whatever value alphaAnim had reached.
        LaunchedEffect(showControls) {
            if (showControls) {
                alphaAnim.animateTo(1f, tween(500))
            } else {
                // The chrome stays placed until this animation finishes and alphaAnim settles at
                // exactly 0.
                alphaAnim.animateTo(0f, ControlsFadeOutSpec)
            }
        }
        // The main chrome stays laid out while the fade-out animation runs.
        val isLayoutVisible = remember { { currentShowControls || alphaAnim.value > 0f } }
        // While the controls are shown, alpha is 1 at once, so the fade-in tween has no visible
        // effect here. If the controls hide within its 500 ms, the fade-out starts from the value
        // the tween had reached.
        val controlsAlpha = remember { { if (currentShowControls) 1f else alphaAnim.value } }
        // The bottom bar follows the flag directly, with no fade, so it hides in the same frame.
        val isVisible = remember { { currentShowControls } }
        // These lambdas are remembered once and read the flag and density through
        // rememberUpdatedState. Read during layout or placement, they update on each animation
        // frame without recomposing the scaffold.
        val progressOffset = remember {
            {
                // Both positions start at 0 before the first positioning pass, so the offset stays
                // null until the top bar actually lies below the content top.
                if (currentShowControls && topBarBottomY > contentTopY) {
                    // Both values are root coordinates in pixels. For example, a content top of 80
                    // px and a top bar bottom of 260 px at density 2 give 90.dp.
                    with(currentDensity) { (topBarBottomY - contentTopY).toDp() }
                } else null
            }
        }
        // Outer box: full-screen background, inset below the status bar.
        Box(
            modifier = modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Content area above the bottom bar.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(MyukoTheme.shapes.medium)
                        .onGloballyPositioned { coords ->
                            contentTopY = coords.boundsInRoot().top
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Background
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        background()
                    }

                    // The top 35% and the bottom 30% are darkened, and the band from 35% to 70%
                    // stays fully transparent.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Black.copy(alpha = 0.45f),
                                    0.35f to Color.Transparent,
                                    0.7f to Color.Transparent,
                                    1f to Color.Black.copy(alpha = 0.72f),
                                )
                            )
                    )

                    // Video surface, padded from the top by [controlsPadding].
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(top = controlsPadding),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        video()
                    }

                    // Centered overlay above the video.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        overlay()
                    }

                    // Main chrome column; hidden through layout so it stays composed.
                    Column(
                        modifier = Modifier
                            .verticalControlsLayer(
                                clearSemantics = !showControls,
                                isVisible = isLayoutVisible,
                                alpha = controlsAlpha,
                                collapseWhenHidden = false,
                            )
                            .fillMaxSize()
                            // Consume status-bar insets so controls don't overlap
                            .windowInsetsPadding(WindowInsets.statusBars)
                            .padding(horizontal = MyukoTheme.paddings.huge)
                            .padding(
                                top = MyukoTheme.paddings.mediumLarge,
                                bottom = MyukoTheme.paddings.large,
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The wrapper measures only the top bar, so its bottom edge is the exact
                        // value the progress offset is computed from.
                        Box(
                            Modifier.onGloballyPositioned { coords ->
                                topBarBottomY = coords.boundsInRoot().bottom
                            }
                        ) {
                            topBar()
                        }

                        // The spacer takes all the remaining height, which pushes the control row
                        // to the bottom of the column.
                        Spacer(Modifier.weight(1f))

                        // Bottom controls take the free width; side controls sit at the end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                bottomControls()
                            }

                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                sideControls()
                            }
                        }

                        Spacer(Modifier.height(MyukoTheme.paddings.small))
                    }

                    // Progress bar; receives the offset below the top bar while controls are shown.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The lambda is passed rather than its value, so the progress bar reads a
                        // current offset whenever it calls it.
                        progressBar(progressOffset)
                    }
                }

                // Bottom bar below the content area.
                // Always composed to report its height; collapses through layout when hidden.
                Column(
                    modifier = Modifier
                        .verticalControlsLayer(
                            clearSemantics = !showControls,
                            isVisible = isVisible,
                            alpha = null,
                            collapseWhenHidden = true,
                        )
                        .fillMaxWidth()
                        .onSizeChanged { size -> onWidthChanged(size.height) }
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The reported height is measured inside the visibility layer and before the
                    // navigation-bar padding. It therefore includes that padding and keeps its
                    // full value while the bar is collapsed.
                    bottomBar()
                }
            }

            // Animated overlay — fades in and out with the controls.
            AnimatedVisibility(
                visible = showControls,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    animatedOverlay()
                }
            }
        }
    }
}

// Spring used when fading the controls out.
private val ControlsFadeOutSpec: SpringSpec<Float> = spring(
    stiffness = 400f,
)

// Hidden controls are cleared from semantics so accessibility services can't reach them.
private fun Modifier.verticalControlsLayer(
    clearSemantics: Boolean,
    isVisible: () -> Boolean,
    alpha: (() -> Float)?,
    collapseWhenHidden: Boolean,
): Modifier = this
    .then(if (clearSemantics) Modifier.clearAndSetSemantics { } else Modifier)
    // Alpha is applied at placement time; hidden content is measured but not placed.
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The flag is read during layout, so a change triggers only a relayout of this node, not a
        // recomposition.
        if (isVisible()) {
            layout(placeable.width, placeable.height) {
                if (alpha != null) {
                    // The alpha is read inside the layer block, so changes to it update only the
                    // layer and do not trigger a relayout.
                    placeable.placeWithLayer(0, 0) {
                        this.alpha = alpha()
                    }
                } else {
                    placeable.place(0, 0)
                }
            }
        } else {
            // The bottom bar collapses to 0 so the weighted content area above it takes the freed
            // height. The chrome column keeps its measured size while hidden.
            val hiddenHeight = if (collapseWhenHidden) 0 else placeable.height
            // Nothing is placed, so the children are neither drawn nor reachable by touch, but
            // they stay composed and measured.
            layout(placeable.width, hiddenHeight) {}
        }
    }
