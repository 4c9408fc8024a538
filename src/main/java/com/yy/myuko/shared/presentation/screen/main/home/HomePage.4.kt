package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem

private fun continueWatchingFloatingCardItemClick(
    onClick: (ContinueWatchingItem) -> Unit,
    item: ContinueWatchingItem,
) {
    onClick(item)
}

private fun continueWatchingFloatingCardNestedItemClick(
    onClick: (ContinueWatchingItem) -> Unit,
    item: ContinueWatchingItem,
) {
    onClick(item)
}

// Thin track with a filled portion; progress is clamped to 0..1.
@Composable
private fun ContinueWatchingProgressBar(progress: Float) {
    // The fill sits inside this clipped box, so its ends get the same rounded shape as the track.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MyukoTheme.paddings.extraSmall / 2)
            .clip(MyukoTheme.shapes.full)
            .background(MyukoTheme.colorScheme.componentBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(MyukoTheme.paddings.extraSmall / 2)
                .background(MyukoTheme.colorScheme.brandColor),
        )
    }
}

@Composable
fun ContinueWatchingTitleLine(
    label: String,
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label stays on one line and is clipped, never ellipsized, because the title absorbs
        // the shortage first.
        Text(
            text = label,
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false,
            modifier = Modifier.testTag("continue_watching_label"),
        )
        // weight(1f) gives the title only the width left after the label, so a long title is
        // shortened in the middle and keeps its start and end, while the label keeps its full
        // width.
        Text(
            text = title,
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            modifier = Modifier
                .weight(1f)
                .testTag("continue_watching_title"),
        )
    }
}
