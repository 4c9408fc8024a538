/*
 * Builds the private pieces of the episode review screen: an empty state with an illustration
 * above a message, an error state with a message and a retry button, and a rounded input bar. None
 * of them holds state. Each draws from its parameters and passes taps back through the callbacks
 * it is given, so the caller decides what a retry or a tap on the bar does. The input bar picks
 * its prompt by whether a watch gate is given.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SmallButton

@Composable
private fun ReviewEmptyState(
    message: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth with centered alignment keeps the illustration and message centered across the
    // caller's width, and the test tag lets UI tests find this state.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("review-empty-state"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ReviewEmptyIllustration()
        Text(
            text = message,
            modifier = Modifier.padding(top = MyukoTheme.paddings.large),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ReviewErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // spacedBy with CenterVertically puts medium spacing between the message and the button, and
    // centers the pair when the column is taller than its content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
        // The button only calls onRetry, so any reloading is up to the caller.
        SmallButton(text = "重试", onClick = onRetry)
    }
}

@Composable
private fun ReviewInputBar(
    gate: ReviewWatchGate?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // clip comes before background and clickable so the fill and the tap area follow the
        // rounded shape. Padding comes last so it insets the text without shrinking the tappable
        // area. The whole row is the tap target, so it acts as a button, not a text field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.full)
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onClick,
                )
                .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no gate it shows a general prompt to review. With a gate it inserts
            // gate.requiredMinutes, so 30 gives a prompt that reviews unlock after 30 minutes of
            // watching. weight(1f) pushes the counter to the right end.
            Text(
                text = if (gate == null) "发评论给这部剧打个分吧～" else "观影满 ${gate.requiredMinutes} 分钟后可发影评",
                modifier = Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodyMedium,
            )
            // This counter is constant text and does not follow any input.
            Text(
                text = "0/200",
                color = MyukoTheme.colorScheme.textAndIconColorDisabled,
                style = MyukoTheme.typography.labelLarge,
            )
        }
    }
}
