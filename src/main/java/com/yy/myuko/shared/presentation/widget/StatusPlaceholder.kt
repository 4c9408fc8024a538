/*
 * Draws what a page shows in place of its content, chosen by the sealed StatusState. An Empty
 * state draws the illustration and title through EmptyPlaceholder, then its optional hint: a
 * bordered button, or a prefix followed by a tappable link. An Error state draws a message with a
 * retry button and passes that message to PageFailureShown.report when it first appears.
 * StatusButton gives the retry button and the hint button the same outlined brand look.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** What a page shows in place of its content: nothing to show, or a failed load with a retry. */
sealed interface StatusState {
    data class Empty(val icon: ImageVector, val title: String, val hint: EmptyHint? = null) : StatusState
    data class Error(val onRetry: () -> Unit, val message: String? = null) : StatusState
}

@Composable
fun StatusPlaceholder(state: StatusState, modifier: Modifier = Modifier) {
    when (state) {
        is StatusState.Empty -> Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            EmptyPlaceholder(state.icon, text = state.title)
            // Binding the hint in the when subject smart-casts each branch; a null hint adds
            // nothing under the title.
            when (val hint = state.hint) {
                is EmptyHint.Button -> StatusButton(hint.text, hint.onClick)
                is EmptyHint.Link -> Row(Modifier.padding(top = 12.dp)) {
                    SingleText(hint.prefix, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
                    // Only the link text takes the tap; the prefix before it stays inert.
                    SingleText(hint.text, Modifier.clickable(onClick = hint.onClick), color = MyukoTheme.colorScheme.brandColor)
                }
                null -> Unit
            }
        }
        is StatusState.Error -> Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            // Only a null message falls back to the generic network text; an empty string is kept
            // and shown as empty.
            val text = state.message ?: "加载失败，请检查网络后重试"
            // Keyed on the text, so the report runs when the error first composes and again only
            // if the message changes, not on every recomposition.
            LaunchedEffect(text) { PageFailureShown.report(text) }
            SingleText(text, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
            StatusButton("重试", state.onRetry)
        }
    }
}

/** An illustration above a line of text. */
@Composable
fun EmptyPlaceholder(icon: ImageVector, modifier: Modifier = Modifier, text: String = "") {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A Color.Unspecified tint leaves the vector in its own colours instead of tinting it one
        // colour.
        Icon(icon, contentDescription = null, modifier = Modifier.size(120.dp), tint = Color.Unspecified)
        SingleText(text, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
    }
}

/**
 * The top padding sits outside the border, so the 12dp gap lies above the outline; the clickable
 * area and the inner padding are inside it.
 */
@Composable
private fun StatusButton(text: String, onClick: () -> Unit) = SingleText(
    text,
    Modifier.padding(top = 12.dp)
        .border(1.dp, MyukoTheme.colorScheme.brandColor, RoundedCornerShape(16.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 6.dp),
    color = MyukoTheme.colorScheme.brandColor,
)
