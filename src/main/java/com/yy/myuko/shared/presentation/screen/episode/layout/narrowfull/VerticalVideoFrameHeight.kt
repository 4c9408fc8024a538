package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * True while the frame is collapsing, either from the caller's own flag or
 * because one of the detail panels is closing.
 */
internal fun verticalCollapseInProgress(
    collapsing: Boolean,
    episodePanel: DraggablePanelState,
    commentPanel: DraggablePanelState,
): Boolean = collapsing || episodePanel.isClosing || commentPanel.isClosing

/**
 * Whether the frame may be pinned to its collapsed size: needs a finite,
 * positive picture aspect and a non-empty area; allowed when already pinned
 * or when the picture's height at full width fits the area height.
 */
internal fun verticalCollapsePinAllowed(
    pictureAspect: Float?,
    widthPx: Int,
    heightPx: Int,
    pinned: Boolean,
): Boolean {
    val aspect = pictureAspect?.takeIf { it.isFinite() && it > 0f } ?: return false
    if (widthPx <= 0 || heightPx <= 0) return false
    // The picture's height at full width must fit the area height; the 0.5 px allowance absorbs
    // rounding, so 1080 / (16/9) = 607.5 still fits an area 607 px high.
    return pinned || widthPx / aspect <= heightPx + 0.5f
}

/**
 * Interpolates the box from the full area towards the picture's fitted size
 * by [morph] (clamped to 0..1). Without a usable aspect, morph or area the
 * full area is returned.
 */
internal fun verticalCoverBoxSize(
    widthPx: Int,
    heightPx: Int,
    pictureAspect: Float?,
    morph: Float,
): IntSize {
    val aspect = pictureAspect?.takeIf { it.isFinite() && it > 0f }
    // NaN or infinite morph counts as 0, so the full area is returned.
    val progress = if (morph.isFinite()) morph.coerceIn(0f, 1f) else 0f
    if (aspect != null && progress != 0f && widthPx > 0 && heightPx > 0) {
        val width = widthPx.toFloat()
        val height = heightPx.toFloat()
        val fittedWidth = min(width, aspect * height)
        val fittedHeight = min(height, width / aspect)
        // For 1080x1920 at aspect 16/9 the fitted size is 1080x607.5. At morph 0.5 the height
        // becomes 1920 + (607.5 - 1920) * 0.5 ≈ 1264. Both sides stay within 1 px and the area.
        val boxWidth = (width + (fittedWidth - width) * progress).roundToInt().coerceIn(1, widthPx)
        val boxHeight = (height + (fittedHeight - height) * progress).roundToInt().coerceIn(1, heightPx)
        return IntSize(boxWidth, boxHeight)
    }
    return IntSize(widthPx, heightPx)
}

/**
 * Screen coverage of whichever detail panel is visible, the episode panel
 * first; 0 when neither is.
 */
internal fun verticalDetailPanelCoverage(
    episodePanel: DraggablePanelState,
    commentPanel: DraggablePanelState,
): Float = when {
    // The episode panel wins when both are visible.
    episodePanel.isVisible -> episodePanel.screenCoverage
    commentPanel.isVisible -> commentPanel.screenCoverage
    else -> 0f
}

/**
 * Fills the incoming constraints and measures the content inside the play
 * area ([playAreaNow], falling back to the max height), shrunk towards the
 * picture's fitted size by [morph] and centered within the play area.
 */
internal fun Modifier.verticalPinnedCoverBox(
    playAreaNow: () -> Int,
    pictureAspect: () -> Float?,
    morph: () -> Float,
): Modifier = layout { measurable, constraints ->
    val maxHeight = constraints.maxHeight
    val requestedAreaPx = if (constraints.hasBoundedHeight) playAreaNow() else -1
    // A zero, negative or full-height request falls back to the max height, and so does -1 for
    // unbounded height. The area is then always at least 1 px and at most the max height.
    val areaPx = if (requestedAreaPx in 1 until maxHeight) requestedAreaPx else maxHeight
    val morphProgress = morph()
    // Fixed sizes need both bounds. Otherwise the incoming width constraints are kept and only the
    // height is fixed to the area.
    val placeable = if (morphProgress > 0f && constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
        val size = verticalCoverBoxSize(constraints.maxWidth, areaPx, pictureAspect(), morphProgress)
        measurable.measure(Constraints.fixed(size.width, size.height))
    } else {
        measurable.measure(constraints.copy(minHeight = areaPx, maxHeight = areaPx))
    }
    val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
    layout(width, maxHeight) {
        // The area is centered in the max height and the content is centered in the area. With max
        // 1000, area 800 and content 600, y = 100 + 100 = 200.
        placeable.place(
            (width - placeable.width) / 2,
            (maxHeight - areaPx) / 2 + (areaPx - placeable.height) / 2,
        )
    }
}

/**
 * Scale of the picture at [pinnedHeightPx] relative to [frameHeightPx], both
 * fitted into [widthPx]; 1 when the inputs are unusable or the pinned height
 * is not smaller than the frame height. Never above 1.
 */
internal fun verticalPinnedPictureScale(
    pictureAspect: Float?,
    widthPx: Float,
    frameHeightPx: Float,
    pinnedHeightPx: Float,
): Float {
    val aspect = pictureAspect?.takeIf { it.isFinite() && it > 0f } ?: return 1f
    if (widthPx <= 0f || frameHeightPx <= 0f || pinnedHeightPx <= 0f || pinnedHeightPx >= frameHeightPx) return 1f
    // For 1080 px width, aspect 16/9 and frame 1920, the divisor is min(1080, 3413) = 1080. A
    // pinned height of 400 gives 711.1, so the scale is about 0.66.
    val scale = min(widthPx, pinnedHeightPx * aspect) / min(widthPx, frameHeightPx * aspect)
    return if (scale.isFinite() && scale > 0f) scale.coerceAtMost(1f) else 1f
}

/**
 * Sizes the video frame to [verticalVideoFrameTargetPx] at the full
 * constraint width.
 *
 * [coverage] and [controlPanelHeightPx] are taken as lambdas and read inside
 * the measure block.
 */
internal fun Modifier.verticalVideoFrame(
    fullHeightPx: Float,
    collapsedReservePx: Float,
    coverage: () -> Float,
    controlPanelHeightPx: () -> Int,
    controlsVisible: () -> Boolean,
    /**
     * When true the frame is measured as if [coverage] were 0.
     */
    pinToCollapsedEnd: () -> Boolean,
    /**
     * Optional probe recording the constraints' max width/height and the
     * measured frame and bar heights.
     */
    probe: VerticalVideoFrameProbe?,
): Modifier = layout { measurable, constraints ->
    probe?.let {
        it.maxHeightPx = constraints.maxHeight
        it.maxWidthPx = constraints.maxWidth
    }
    val barPx = controlPanelHeightPx()
    val barVisible = controlsVisible()
    val heightPx = verticalVideoFrameTargetPx(
        fullHeightPx = fullHeightPx,
        collapsedReservePx = collapsedReservePx,
        progress = if (pinToCollapsedEnd()) 0f else coverage(),
        barPx = barPx,
        barVisible = barVisible,
        maxHeightPx = constraints.maxHeight,
    )
    probe?.let {
        it.frameHeightPx = heightPx
        it.frameBarPx = if (barVisible) barPx else 0
    }
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.maxWidth,
            maxWidth = constraints.maxWidth,
            minHeight = heightPx,
            maxHeight = heightPx,
        ),
    )
    layout(constraints.maxWidth, heightPx) {
        placeable.place(0, 0)
    }
}

/**
 * Full height minus the larger of the reserve and the (non-negative) bar;
 * the bar is added back when it is visible.
 */
internal fun verticalVideoFrameHeightPx(
    fullHeightPx: Float,
    collapsedReservePx: Float,
    barPx: Float,
    barVisible: Boolean,
): Float {
    val bar = barPx.coerceAtLeast(0f)
    // The reserve and the bar share space. With full 2000, reserve 300 and bar 200, the open
    // height is 1700, and it is 1900 while the bar shows.
    val openHeight = fullHeightPx - max(collapsedReservePx, bar)
    return if (barVisible) openHeight + bar else openHeight
}

/**
 * [verticalVideoFrameHeightPx] with the reserve scaled by [progress], kept
 * at least 15% of the full height and at most [maxHeightPx] (never below
 * that floor).
 */
internal fun verticalVideoFrameTargetPx(
    fullHeightPx: Float,
    collapsedReservePx: Float,
    progress: Float,
    barPx: Int,
    barVisible: Boolean,
    maxHeightPx: Int,
): Int {
    // Progress 0 drops the reserve entirely, which is how pinning measures the frame as uncovered.
    val heightPx = verticalVideoFrameHeightPx(
        fullHeightPx = fullHeightPx,
        collapsedReservePx = progress * collapsedReservePx,
        barPx = barPx.toFloat(),
        barVisible = barVisible,
    ).toInt()
    // The frame never shrinks below 15% of the full height; a full height of 2000 gives a floor of
    // 300.
    val minFloorPx = (fullHeightPx * 0.15f).toInt()
    // The upper bound is raised to the floor because coerceIn throws when min exceeds max. With
    // that, a max height under the floor still yields the floor.
    return heightPx.coerceIn(minFloorPx, maxHeightPx.coerceAtLeast(minFloorPx))
}

/**
 * Measures the content with the incoming constraints, reports its height to
 * [onMeasured] and places it shifted vertically by [shift].
 */
internal fun Modifier.verticalVideoSlotShift(
    shift: () -> Int,
    onMeasured: (heightPx: Int) -> Unit,
): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Reported on every measure, whatever the shift.
    onMeasured(placeable.height)
    layout(placeable.width, placeable.height) {
        // Calling shift() while placing means a state read inside it redoes placement without
        // remeasuring.
        placeable.place(0, shift())
    }
}

/**
 * Half the difference between the available and slot heights.
 * Negative = shift up; positive clamps to 0.
 */
internal fun verticalVideoSlotShiftPx(availableHeightPx: Int, slotHeightPx: Int): Int =
    ((availableHeightPx - slotHeightPx) / 2f).roundToInt().coerceAtMost(0)

/**
 * 测量探针：记录竖屏视频框最近一次测量的约束最大宽高与得出的框高、控制条高（像素，0 为未测量）。
 */
internal class VerticalVideoFrameProbe {
    var maxHeightPx: Int = 0
    var maxWidthPx: Int = 0
    var frameHeightPx: Int = 0
    var frameBarPx: Int = 0

    /** 视频槽最近一次测得的高度（0 为未测量）。 */
    var slotHeightPx: Int = 0

    /** 折叠中是否已钉住画面；折叠结束即解除。 */
    var isPinned: Boolean = false

    /** 已测得的最大高度；尚未测量时为 [fallbackPx]。 */
    fun maxHeightOr(fallbackPx: Int): Int = maxHeightPx.takeIf { it > 0 } ?: fallbackPx

    fun recordSlotHeight(heightPx: Int) {
        slotHeightPx = heightPx
    }

    /** 钉住时画面可用的高度：框高减去计入的控制条，且不超过已测得的槽高。 */
    fun slotHeightFor(frameTargetPx: Int, insetPx: Int): Int {
        val playAreaPx = (frameTargetPx - insetPx).coerceAtLeast(0)
        return if (slotHeightPx > 0) min(playAreaPx, slotHeightPx) else playAreaPx
    }

    /**
     * While [collapsing], the frame pins once [allowed] says so and stays pinned until the
     * collapse ends; [allowed] is not asked again while pinned.
     */
    fun pinned(collapsing: Boolean, allowed: () -> Boolean): Boolean {
        isPinned = collapsing && (isPinned || allowed())
        return isPinned
    }
}
