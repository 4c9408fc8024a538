/*
 * Adds pull-to-refresh at the top and pull-up-to-load-more at the bottom of vertically scrolling
 * content. Each edge keeps its pull offset and display state in snapshot state. A nested-scroll
 * node turns overscroll into pull distance. On release it either starts a load through onTrigger,
 * whose answer decides whether the edge stays open, or springs the edge back. The composable keeps
 * the edges in step with the caller's loading flags, shifts the content by the pull offsets and
 * draws an indicator in the gap each edge opens.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScrollModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The edges of a load layout: pull down at the top to refresh, pull up at the bottom to load more. */
enum class LodeEdge { Top, Bottom }

/** What an edge shows: nothing, being pulled, pulled far enough to trigger on release, loading. */
enum class EdgeDisplayState { Idle, Pulling, Ready, Active }

/** One edge's pull: [offset] in pixels, [thresholdPx] to trigger. */
class EdgeIndicatorState(val edge: LodeEdge) {
    /**
     * Replaced after each composition of VerticalPullTLoadLayout by EdgeThreshold in pixels; the
     * default applies only before that.
     */
    var thresholdPx by mutableFloatStateOf(DEFAULT_THRESHOLD_PX)
    var offset by mutableFloatStateOf(0f)
    var displayState by mutableStateOf(EdgeDisplayState.Idle)

    /** Pull distance over the threshold; above 1 once pulled past it. */
    val distanceFraction: Float get() = if (thresholdPx > 0f) offset / thresholdPx else 0f

    /**
     * With threshold 64, an offset of 80 gives a fraction of 1.25 and a progress of 1.
     */
    val progress: Float get() = distanceFraction.coerceIn(0f, 1f)

    internal fun drag(delta: Float) {
        // The offset never goes below zero, and an Active edge stays Active whatever the drag.
        // With threshold 64: offset 30 is Pulling, 70 is Ready, and 0 is Idle.
        offset = (offset + delta).coerceAtLeast(0f)
        displayState = when {
            displayState == EdgeDisplayState.Active -> EdgeDisplayState.Active
            offset <= 0f -> EdgeDisplayState.Idle
            offset >= thresholdPx -> EdgeDisplayState.Ready
            else -> EdgeDisplayState.Pulling
        }
    }

    /** Shows the edge loading ([active], held open at the threshold when [expand]) or closes it. */
    internal fun setActive(active: Boolean, expand: Boolean = true) {
        if (active) {
            displayState = EdgeDisplayState.Active
            // Holding the offset at the threshold keeps the indicator's gap open while loading.
            // With expand false the edge is Active at whatever offset it had.
            if (expand) offset = thresholdPx
        } else {
            displayState = EdgeDisplayState.Idle
            // Closing snaps the offset to zero with no animation.
            offset = 0f
        }
    }

    private companion object {
        const val DEFAULT_THRESHOLD_PX = 160f
    }
}

/** The edges a load layout has: the top always, the bottom when load-more is enabled. */
class LoadLayoutState(isEnableLoadMore: Boolean) {
    /**
     * The bottom key exists only with load-more enabled, so bottom is null otherwise and callers
     * reach it through safe calls.
     */
    val edges: Map<LodeEdge, EdgeIndicatorState> = buildMap {
        put(LodeEdge.Top, EdgeIndicatorState(LodeEdge.Top))
        if (isEnableLoadMore) put(LodeEdge.Bottom, EdgeIndicatorState(LodeEdge.Bottom))
    }

    val top: EdgeIndicatorState? get() = edges[LodeEdge.Top]
    val bottom: EdgeIndicatorState? get() = edges[LodeEdge.Bottom]
}

/**
 * Keyed by the flag, so changing it creates fresh edges and drops any pull in progress.
 */
@Composable
fun rememberLoadLayoutState(isEnableLoadMore: Boolean = true): LoadLayoutState =
    remember(isEnableLoadMore) { LoadLayoutState(isEnableLoadMore) }

/**
 * Nested-scroll side of the load layout: overscroll past the content's ends pulls the active
 * edges (at half speed), a release past the threshold calls [onTrigger], which answers whether the
 * load started. Edges in [autoExpandLodeEdges] trigger as soon as the content hits that end.
 */
internal class LoadLayoutModifierNode(
    var state: LoadLayoutState,
    var activeLodeEdges: Set<LodeEdge>,
    var autoExpandLodeEdges: Set<LodeEdge>,
    var enabled: Boolean,
    var onTrigger: (LodeEdge) -> Boolean,
) : DelegatingNode(), NestedScrollConnection {
    init {
        // Registers this node as the nested-scroll connection with no dispatcher, so it sees the
        // scroll and fling events around it.
        delegate(nestedScrollModifierNode(this, null))
    }

    fun updateEdgeActiveState(edge: LodeEdge, active: Boolean) {
        // An Active edge is left alone here; only its loading flag closes it.
        val edgeState = state.edges[edge] ?: return
        // An edge that stops being pullable lets go of any pull in progress.
        if (!active && edgeState.displayState != EdgeDisplayState.Active) edgeState.setActive(false)
    }

    /**
     * Null when the layout is disabled, the edge is absent or not pullable, or the edge is
     * loading. This keeps a loading edge from being dragged or triggered again.
     */
    private fun pullable(edge: LodeEdge): EdgeIndicatorState? =
        state.edges[edge]?.takeIf { enabled && edge in activeLodeEdges && it.displayState != EdgeDisplayState.Active }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Scrolling back first closes an open pull.
        val top = pullable(LodeEdge.Top)
        if (top != null && top.offset > 0f && available.y < 0f) {
            val before = top.offset
            // Shrinks at full rate before the content scrolls: offset 20 with available -30 clamps
            // to 0, consumes -20 and passes -10 on to the content.
            top.drag(available.y)
            return Offset(0f, top.offset - before)
        }
        val bottom = pullable(LodeEdge.Bottom)
        if (bottom != null && bottom.offset > 0f && available.y > 0f) {
            val before = bottom.offset
            // The mirror of the top case: a downward scroll shrinks the bottom pull first and
            // reports the consumed amount as positive.
            bottom.drag(-available.y)
            return Offset(0f, before - bottom.offset)
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Leftover upward scroll means the content reached its end. This is checked for any
        // source, flings included. It can call onTrigger on each such scroll until the edge turns
        // Active, and a false answer leaves the edge unchanged.
        if (available.y < 0f && LodeEdge.Bottom in autoExpandLodeEdges) {
            pullable(LodeEdge.Bottom)?.let { if (onTrigger(LodeEdge.Bottom)) it.setActive(true) }
        }
        // Only direct drags become pull; leftover fling motion never opens an edge.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        if (available.y > 0f) {
            pullable(LodeEdge.Top)?.let {
                // DRAG_RATE halves the drag: 40 px of overscroll pulls 20 px. The whole available
                // amount is reported consumed, so nothing reaches outer scrollers.
                it.drag(available.y * DRAG_RATE)
                return Offset(0f, available.y)
            }
        } else if (available.y < 0f) {
            pullable(LodeEdge.Bottom)?.let {
                it.drag(-available.y * DRAG_RATE)
                return Offset(0f, available.y)
            }
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        var held = false
        for (edge in LodeEdge.entries) {
            val edgeState = pullable(edge) ?: continue
            if (edgeState.offset <= 0f) continue
            held = true
            // onTrigger is asked only at or past the threshold. A refused load springs back just
            // like a short pull.
            if (edgeState.offset >= edgeState.thresholdPx && onTrigger(edge)) {
                edgeState.setActive(true)
            } else {
                release(edgeState)
            }
        }
        // After a release with an open pull, the whole fling is consumed, so the content does not
        // fling away from the indicator.
        return if (held) available else Velocity.Zero
    }

    private fun release(edgeState: EdgeIndicatorState) {
        coroutineScope.launch {
            animate(edgeState.offset, 0f) { value, _ -> edgeState.offset = value }
            // An edge that turned Active while springing back keeps that state.
            if (edgeState.displayState != EdgeDisplayState.Active) edgeState.displayState = EdgeDisplayState.Idle
        }
    }

    private companion object {
        const val DRAG_RATE = 0.5f
    }
}

/**
 * Pull-to-refresh and load-more around [content]. [onRefresh] and [onLoadMore] answer whether the
 * load started; [isRefreshing] / [isPageLoading] hold the top edge open, [isEnableLoadMore] the
 * bottom one. [loadFooter] draws the bottom edge (with a retry trigger and the footer height);
 * otherwise [indicatorBuilder] draws both.
 */
@Composable
fun VerticalPullTLoadLayout(
    isRefreshing: Boolean,
    onRefresh: () -> Boolean,
    modifier: Modifier = Modifier,
    isPageLoading: Boolean = false,
    isEnableLoadMore: Boolean = false,
    onLoadMore: (() -> Boolean)? = null,
    showFooterWhenDisabled: Boolean = false,
    loadLayoutState: LoadLayoutState = rememberLoadLayoutState(onLoadMore != null),
    indicatorBuilder: @Composable (LodeEdge, EdgeDisplayState, Float) -> Unit = { edge, displayState, _ ->
        DefaultEdgeIndicator(edge, displayState)
    },
    loadFooter: (@Composable (trigger: () -> Unit, displayState: EdgeDisplayState, totalHeight: Dp) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val thresholdPx = with(density) { EdgeThreshold.toPx() }
    // Writing in SideEffect keeps state writes out of composition itself; the threshold follows
    // density changes.
    SideEffect { loadLayoutState.edges.values.forEach { it.thresholdPx = thresholdPx } }
    val topActive = isRefreshing || isPageLoading
    // Keyed by the flag, so it runs on the first composition and on each change, opening or
    // closing the top edge.
    LaunchedEffect(loadLayoutState, topActive) { loadLayoutState.top?.setActive(topActive) }
    // While load-more is enabled the bottom edge is marked Active without being expanded;
    // disabling it resets it to Idle at zero.
    LaunchedEffect(loadLayoutState, isEnableLoadMore) { loadLayoutState.bottom?.setActive(isEnableLoadMore, expand = false) }

    val latestRefresh by rememberUpdatedState(onRefresh)
    val latestLoadMore by rememberUpdatedState(onLoadMore)
    // Remembered once for the node, yet it always calls the latest callbacks through the updated
    // states. Without onLoadMore a bottom trigger answers false.
    val onTrigger = remember {
        { edge: LodeEdge -> if (edge == LodeEdge.Top) latestRefresh() else latestLoadMore?.invoke() ?: false }
    }
    // Both sets depend on whether onLoadMore exists, not on isEnableLoadMore.
    val pullEdges = if (onLoadMore != null) setOf(LodeEdge.Top, LodeEdge.Bottom) else setOf(LodeEdge.Top)
    val autoExpand = if (onLoadMore != null) setOf(LodeEdge.Bottom) else emptySet()

    // Clipping keeps the shifted content and the edge indicators inside the layout's bounds.
    Box(modifier.clipToBounds().then(LoadLayoutElement(loadLayoutState, pullEdges, autoExpand, true, onTrigger))) {
        val top = loadLayoutState.top
        val bottom = loadLayoutState.bottom
        // The content moves down by the top pull and up by the bottom pull; a top offset of 30 px
        // with no bottom pull shifts it 30 px down.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = (top?.offset ?: 0f) - (bottom?.offset ?: 0f) },
        ) {
            content()
        }
        // Also shown while an Idle edge still has offset left, so the indicator stays in its gap
        // until the spring-back ends.
        if (top != null && (top.displayState != EdgeDisplayState.Idle || top.offset > 0f)) {
            Box(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(with(density) { top.offset.toDp() }),
                contentAlignment = Alignment.Center,
            ) {
                indicatorBuilder(LodeEdge.Top, top.displayState, top.distanceFraction)
            }
        }
        if (bottom != null && (bottom.displayState != EdgeDisplayState.Idle || bottom.offset > 0f || showFooterWhenDisabled)) {
            // At least EdgeThreshold tall: 20 px of pull at density 2 is 10 dp, raised to 64 dp.
            val footerHeight = with(density) { bottom.offset.toDp() }.coerceAtLeast(EdgeThreshold)
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(footerHeight),
                contentAlignment = Alignment.Center,
            ) {
                if (loadFooter != null) {
                    // The footer's trigger calls onTrigger for the bottom directly, for example to
                    // retry. Its answer is ignored and the edge state is not changed.
                    loadFooter({ onTrigger(LodeEdge.Bottom) }, bottom.displayState, footerHeight)
                } else {
                    indicatorBuilder(LodeEdge.Bottom, bottom.displayState, bottom.distanceFraction)
                }
            }
        }
    }
}

/**
 * Serves as both the trigger distance, converted to pixels, and the minimum footer height.
 */
private val EdgeThreshold = 64.dp

/** The default edge indicator: a loading mark while active and a line of text for the state. */
@Composable
fun DefaultEdgeIndicator(
    edge: LodeEdge,
    state: EdgeDisplayState,
    textStyle: TextStyle = TextStyle.Default,
    horizontalPadding: Dp = 8.dp,
    loadingIndicator: @Composable () -> Unit = {},
) {
    val text = when (state) {
        // An Idle edge draws nothing.
        EdgeDisplayState.Idle -> return
        EdgeDisplayState.Pulling -> if (edge == LodeEdge.Top) "下拉刷新" else "上拉加载更多"
        EdgeDisplayState.Ready -> if (edge == LodeEdge.Top) "释放刷新" else "释放加载更多"
        EdgeDisplayState.Active -> if (edge == LodeEdge.Top) "正在刷新" else "正在加载"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The loading mark is shown only while Active and is empty by default.
        if (state == EdgeDisplayState.Active) loadingIndicator()
        Text(text, style = textStyle, modifier = Modifier.padding(horizontal = horizontalPadding))
    }
}
