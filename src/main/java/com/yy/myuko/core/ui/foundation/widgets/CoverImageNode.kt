package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.times
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ObserverModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.observeReads
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * Draws a cover's painter together with its loading shimmer, fade and on-screen tracking, all
 * driven by the element's [CoverImageController].
 */
@Suppress("ktlint:standard:function-signature")
class CoverImageNode(
    private var element: CoverImageElement,
) : Modifier.Node(),
    DrawModifierNode,
    ObserverModifierNode,
    ImageAnimationTicker.Client {
    private var shimmerVisible = false // whether the last draw showed the shimmer
    private val sweep = ShimmerSweep(element.shimmerPolicy)
    private val drawer = ShimmerBandDrawer()
    private val onscreen = ShimmerOnscreenGuard()

    private val controller: CoverImageController
        get() = element.controller

    /**
     * Automatic invalidation is off, so update and every state change call invalidateDraw
     * explicitly.
     */
    override val shouldAutoInvalidate: Boolean get() = false

    /** Re-points the node at a new element; a controller swap restarts the observation and the ticker. */
    fun update(newElement: CoverImageElement) {
        val previous = element
        element = newElement
        // Before attach there is no observation or ticker to restart; onAttach sets both up from
        // the current element.
        if (!isAttached) return
        if (previous.controller !== newElement.controller) {
            // The old controller's frames stop and the shimmer state clears before the new
            // controller is observed.
            ImageAnimationTicker.cancel(this)
            shimmerVisible = false
            sweep.reset()
            observePainterState()
            // Frames are needed while the grace period is pending or a fade is running, the same
            // rule as onAttach.
            if (!controller.graceOver || controller.fading) ImageAnimationTicker.schedule(this)
        }
        // A policy/animation change restarts the sweep so the next frame uses the new shape/mode.
        if (previous.shimmerPolicy !== newElement.shimmerPolicy ||
            previous.animationsEnabled != newElement.animationsEnabled
        ) {
            sweep.policy = newElement.shimmerPolicy
            sweep.reset()
            // Only a visible, animated shimmer needs the ticker now; otherwise the next shimmer
            // draw schedules it.
            if (shimmerVisible && newElement.animationsEnabled) ImageAnimationTicker.schedule(this)
        }
        invalidateDraw()
    }

    override fun onAttach() {
        observePainterState()
        if (!controller.graceOver || controller.fading) ImageAnimationTicker.schedule(this)
    }

    override fun onObservedReadsChanged() = observePainterState()

    private fun observePainterState() {
        var observedState: AsyncImagePainter.State = AsyncImagePainter.State.Empty
        observeReads {
            // Observed so that a painter state change calls onObservedReadsChanged again.
            observedState = controller.painterState
        }
        // A true result means the state change started a stage that needs animation frames.
        if (controller.onObservedState(observedState)) ImageAnimationTicker.schedule(this)
        invalidateDraw()
    }

    override fun onDetach() {
        ImageAnimationTicker.cancel(this)
        shimmerVisible = false // the sweep restarts at the next shimmer draw
        controller.refreshRetention()
        controller.markUndrawn()
    }

    override fun ContentDrawScope.draw() {
        val element = this@CoverImageNode.element
        val controller = element.controller
        controller.limitMark?.markVisible()
        controller.markDrawn()
        onscreen.onDraw()
        val state = controller.painterState
        val fade = controller.fadeAlpha
        // The shimmer is drawn only while loading, under the cap, and without an error.
        if (element.shimmerAllowed &&
            !controller.loadingCapped &&
            state !is AsyncImagePainter.State.Error &&
            shouldShowLoadingShimmer(fade, loaded = state.painter != null, graceOver = controller.graceOver)
        ) {
            // The sweep restarts and the ticker starts only when the shimmer first appears, not on
            // every draw.
            if (!shimmerVisible) {
                shimmerVisible = true
                sweep.reset()
                if (element.animationsEnabled) {
                    ImageAnimationTicker.schedule(this@CoverImageNode)
                }
            }
            drawer.drawShimmer(
                this,
                element.shimmerBase,
                element.shimmerHighlight,
                if (element.animationsEnabled) sweep.progress else 1f,
            )
        } else {
            shimmerVisible = false
        }
        // For example, alpha 0.8 with fade 0.5 draws at 0.4; at 0 the painter is skipped but the
        // content still draws.
        val effectiveAlpha = element.alpha * fade
        if (effectiveAlpha > 0f) drawPainter(element, effectiveAlpha)
        drawContent()
    }

    private fun DrawScope.drawPainter(
        element: CoverImageElement,
        effectiveAlpha: Float,
    ) {
        val painter = element.painter
        val intrinsicSize = painter.intrinsicSize
        // A painter with no intrinsic size or an infinite one fills the box on that axis.
        val srcWidth = if (intrinsicSize == Size.Unspecified || !intrinsicSize.width.isFinite()) size.width else intrinsicSize.width
        val srcHeight = if (intrinsicSize == Size.Unspecified || !intrinsicSize.height.isFinite()) size.height else intrinsicSize.height
        val srcSize = Size(srcWidth, srcHeight)
        // An empty box or an empty source draws at zero size.
        val scaledSize =
            if (size.width != 0f && size.height != 0f && srcWidth != 0f && srcHeight != 0f) {
                // For example, a 200x100 source in a 100x100 box: Crop scales by 1 to 200x100, Fit
                // by 0.5 to 100x50.
                srcSize.times(element.contentScale.computeScaleFactor(srcSize, size))
            } else {
                Size.Zero
            }
        val align =
            element.alignment.align(
                IntSize(scaledSize.width.roundToInt(), scaledSize.height.roundToInt()),
                IntSize(size.width.roundToInt(), size.height.roundToInt()),
                layoutDirection,
            )
        // Clip to the node's bounds so a scaled-up painter stays inside them.
        clipRect(0f, 0f, size.width, size.height, ClipOp.Intersect) {
            val dx = align.x.toFloat()
            val dy = align.y.toFloat()
            translate(dx, dy) {
                with(painter) {
                    draw(scaledSize, alpha = effectiveAlpha, colorFilter = element.colorFilter)
                }
            }
        }
    }

    /**
     * Only the sweep can be infinite; a pending fade or grace period always ends.
     */
    override val animationIsInfinite: Boolean get() = !controller.fading && controller.graceOver && sweep.isInfinite

    override val tickerScope: CoroutineScope get() = coroutineScope

    /**
     * Returns the soonest frame time any running stage needs, or [Long.MAX_VALUE] when none does.
     */
    override fun onAnimationFrame(frameTime: Long): Long {
        var needsDraw = false
        var nextFrame = Long.MAX_VALUE
        // While the fade is still running it needs the next frame.
        if (controller.fading) {
            needsDraw = true
            // A true result means the fade is not finished, so the very next frame is requested.
            if (controller.advanceFade(frameTime)) nextFrame = frameTime
        }
        // Grace elapses on its own deadline no matter how much else is active.
        if (!controller.graceOver) {
            val graceAt = controller.advanceGrace(frameTime)
            // Once grace ends a redraw is needed; until then the ticker wakes at the returned
            // grace deadline.
            if (controller.graceOver) needsDraw = true else nextFrame = minOf(nextFrame, graceAt)
        }
        // Shimmer sweep advances only if the node is still visually on screen.
        if (shimmerVisible && element.animationsEnabled) {
            if (onscreen.stillDrawn()) {
                val progress = sweep.progress
                nextFrame = minOf(nextFrame, sweep.advance(frameTime))
                // A redraw is requested only if the sweep actually moved.
                if (sweep.progress != progress) needsDraw = true
            } else {
                shimmerVisible = false
                // A node no longer drawn stops sweeping and reports itself hidden.
                element.controller.limitMark?.markHidden()
            }
        }
        if (needsDraw) {
            onscreen.requestedDraw()
            invalidateDraw()
        }
        // Long.MAX_VALUE means no stage needs another frame.
        return nextFrame
    }
}
