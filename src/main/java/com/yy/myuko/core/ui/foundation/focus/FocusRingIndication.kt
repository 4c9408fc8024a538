package com.yy.myuko.core.ui.foundation.focus

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Both values are in dp: a 2 dp stroke and an 8 dp corner radius.
val FocusRingWidth: Dp = 2.dp
val FocusRingCornerRadius: Dp = 8.dp

/**
 * The default is null, meaning no focus-ring indication until an ancestor provides one.
 */
val LocalFocusRingOnlyIndication: ProvidableCompositionLocal<FocusRingIndication?> =
    staticCompositionLocalOf { null }

/** Same local as [LocalFocusRingOnlyIndication]. */
@get:JvmName("localFocusRingOnlyIndication")
val localFocusRingOnlyIndication get() = LocalFocusRingOnlyIndication

/**
 * The ring is drawn only for focusable elements while the input mode is keyboard. Focus gained
 * by touch draws nothing.
 */
fun shouldDrawFocusRing(isFocusable: Boolean, inputMode: InputMode): Boolean =
    isFocusable && inputMode == InputMode.Keyboard

/**
 * Indication that draws a [color] ring around a focused element, on top of [delegate]'s
 * indication (a ripple) when one is given.
 */
class FocusRingIndication(
    private val delegate: IndicationNodeFactory?,
    private val color: Color,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FocusRingNode(interactionSource, delegate?.create(interactionSource), color)

    override fun equals(other: Any?): Boolean =
        other is FocusRingIndication && other.delegate == delegate && other.color == color

    override fun hashCode(): Int = 31 * delegate.hashCode() + color.hashCode()
}

private class FocusRingNode(
    private val interactionSource: InteractionSource,
    inner: DelegatableNode?,
    private val color: Color,
) : DelegatingNode(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    private var focused = false

    init {
        if (inner != null) delegate(inner)
    }

    override fun onAttach() {
        coroutineScope.launch {
            val focuses = mutableListOf<FocusInteraction.Focus>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> focuses.add(interaction)
                    is FocusInteraction.Unfocus -> focuses.remove(interaction.focus)
                }
                val now = focuses.isNotEmpty()
                if (now != focused) {
                    focused = now
                    invalidateDraw()
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val inputMode = currentValueOf(LocalInputModeManager).inputMode
        if (shouldDrawFocusRing(focused, inputMode)) {
            val width = FocusRingWidth.toPx()
            drawRoundRect(
                color = color,
                cornerRadius = CornerRadius(FocusRingCornerRadius.toPx()),
                style = Stroke(width),
            )
        }
    }
}
