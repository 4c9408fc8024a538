/*
 * Draws a loading placeholder beneath the node's content: a base fill and, while animations are
 * on, a gradient band placed by the sweep's progress. A ticker coroutine, started on attach,
 * advances the sweep once per frame and redraws, sleeping when the sweep reports a later wake
 * time. update() redraws with new colors and restarts the sweep only when the policy or the
 * animation switch changes.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws a loading placeholder: the [base] color with a [highlight] band swept across it by a
 * [ShimmerSweep], under the content. Without animations only the base is drawn.
 */
internal class ImageShimmerNode(
    policy: ImageShimmerPolicy,
    private var animationsEnabled: Boolean,
    private var base: Color,
    private var highlight: Color,
) : Modifier.Node(), DrawModifierNode {
    private val sweep = ShimmerSweep(policy)
    private var ticker: Job? = null

    fun update(policy: ImageShimmerPolicy, animationsEnabled: Boolean, base: Color, highlight: Color) {
        // Color changes alone only redraw. A new policy or animation switch resets the sweep, so
        // it does not carry on mid-stroke under different rules.
        val restart = policy != sweep.policy || animationsEnabled != this.animationsEnabled
        sweep.policy = policy
        this.animationsEnabled = animationsEnabled
        this.base = base
        this.highlight = highlight
        // The ticker runs on the node's coroutine scope, which is usable only while attached; a
        // detached node gets its ticker from onAttach instead.
        if (restart && isAttached) {
            sweep.reset()
            startTicker()
        }
        invalidateDraw()
    }

    override fun onAttach() = startTicker()

    override fun onDetach() {
        // The node's coroutine scope is cancelled on detach, which stops the loop; only the
        // reference is dropped here.
        ticker = null
    }

    private fun startTicker() {
        // Cancelling first keeps two loops from advancing the same sweep.
        ticker?.cancel()
        ticker = if (!animationsEnabled) null else coroutineScope.launch {
            while (true) {
                val now = withFrameNanos { it }
                // advance returns the frame time to run next, in nanoseconds; a gap of 300_000_000
                // ns becomes a 300 ms delay.
                val next = sweep.advance(now)
                invalidateDraw()
                // A quiet stretch of the sweep is waited out instead of drawn frame by frame.
                if (next > now) delay((next - now) / 1_000_000L)
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawRect(base)
        if (animationsEnabled && size.width > 0f) {
            val band = SkeletonShimmerBandWidth.toPx()
            // The center runs from -band/2 to width + band/2, so the band starts and ends fully
            // outside the node: with width 200 and band 40, progress 0 puts it at -40..0, 0.5 at
            // 80..120, and 1 at 200..240.
            val center = -band / 2f + (size.width + band) * sweep.progress
            drawRect(
                Brush.horizontalGradient(
                    colors = listOf(Color.Transparent, highlight, Color.Transparent),
                    startX = center - band / 2f,
                    endX = center + band / 2f,
                ),
                topLeft = Offset.Zero,
                size = size,
            )
        }
        // Content is drawn last, so a loaded image covers the placeholder.
        drawContent()
    }
}
