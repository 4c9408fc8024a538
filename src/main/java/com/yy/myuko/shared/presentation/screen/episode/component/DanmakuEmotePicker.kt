/*
 * Builds the emote picker grid for the danmaku send panel, plus a height-matching layout and two
 * boolean rules for back handling and dismissal. DanmakuEmotePanel lays the set's codes out in
 * fixed six-column rows, asks canInsert about each code and reports taps through onPick.
 * MatchHeightOf forces its content to the height of a separately measured donor composable. The
 * two top-level functions only combine their flags and keep no state.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet

/**
 * Defaults to null, so any reader outside a provider gets no emote set and must handle that case.
 */
internal val LocalDanmakuSendEmoteSet = compositionLocalOf<DanmakuEmoteSet?> { null }

@Composable
internal fun DanmakuEmotePanel(
    emoteSet: DanmakuEmoteSet,
    canInsert: (String) -> Boolean,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val paddings = MyukoTheme.paddings
    Column(
        modifier = modifier.padding(
            horizontal = paddings.huge,
            vertical = paddings.giant
        ),
        verticalArrangement = Arrangement.spacedBy(paddings.colossal),
        horizontalAlignment = Alignment.Start
    ) {
        // Rows always hold six equal-weight cells; for example 14 codes become rows of 6, 6 and 2,
        // and the last row receives four empty filler boxes further down.
        emoteSet.codes.chunked(6).forEach { rowCodes ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                rowCodes.forEach { code ->
                    val enabled = canInsert(code)
                    // When idOf returns null the cell stays clickable according to canInsert but
                    // its canvas draws nothing.
                    val id = emoteSet.idOf(code)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .semantics(mergeDescendants = false) {
                                contentDescription = "表情 $code"
                                // Marking the node disabled keeps accessibility services in step
                                // with the clickable's enabled flag below.
                                if (!enabled) disabled()
                            }
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                enabled = enabled,
                                onClick = { onPick(code) }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(
                            modifier = Modifier
                                .size(32.dp)
                                .alpha(if (enabled) 1f else 0.46f)
                        ) {
                            // The emote is drawn from the canvas origin at a square side equal to
                            // the smaller canvas dimension, which is 32 dp here.
                            if (id != null) {
                                emoteSet.drawEmote(
                                    drawScope = this,
                                    id = id,
                                    topLeft = Offset.Zero,
                                    size = size.minDimension
                                )
                            }
                        }
                    }
                }
                // Pad short rows with empty cells so every cell keeps the same width
                repeat(6 - rowCodes.size) {
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Lays out [content] at exactly the measured height of [heightDonor]. The donor is only measured,
 * never placed, and is hidden from semantics.
 */
@Composable
internal fun MatchHeightOf(
    heightDonor: @Composable () -> Unit,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    Layout(
        contents = listOf(
            {
                Box(
                    modifier = Modifier.clearAndSetSemantics {},
                    contentAlignment = Alignment.TopStart
                ) {
                    heightDonor()
                }
            },
            content
        ),
        modifier = modifier
    ) { (heightDonorMeasurables, contentMeasurables), constraints ->
        val height = heightDonorMeasurables.first().measure(constraints).height
        // Pinning minHeight and maxHeight to the same value forces the content to that height; for
        // example a 280 px donor gives the content exactly 280 px.
        val contentPlaceable = contentMeasurables.first().measure(
            constraints.copy(minHeight = height, maxHeight = height)
        )
        // The reported width comes from the content alone, while the height comes from the donor.
        layout(contentPlaceable.width, height) {
            contentPlaceable.place(0, 0)
        }
    }
}

/**
 * Returns false only when both the emote panel and the keyboard are closed.
 */
internal fun isDanmakuSendPanelBackIntercepted(
    isEmotePanelOpen: Boolean,
    isKeyboardOpen: Boolean
): Boolean = isEmotePanelOpen || isKeyboardOpen

/**
 * Returns true only when all three flags are false, so the IME hiding during a send, with the
 * emote panel open or with the input still focused never dismisses.
 */
internal fun shouldDismissOnImeHidden(
    isSending: Boolean,
    isEmotePanelOpen: Boolean,
    isDanmakuInputFocused: Boolean
): Boolean = !isSending && !isEmotePanelOpen && !isDanmakuInputFocused
