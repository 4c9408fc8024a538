package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.CloseCircle1
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import kotlin.time.Duration.Companion.seconds

private val CONTINUE_WATCHING_DISPLAY_DURATION = 5.seconds

private val HomeVipRedeemCellWidth = 68.dp

private val HomeVipRedeemCellHeight = 88.dp

private val HomeVipDockedShift = 62.dp

@Composable
private fun ContinueWatchingCloseButton(
    progress: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because theme values are composition reads and cannot be taken inside the Canvas
    // draw lambda.
    val brandColor = MyukoTheme.colorScheme.brandColor
    Box(
        modifier = modifier
            .size(16.dp)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = AppIcons.closeCircle1,
            contentDescription = "关闭",
            modifier = Modifier.fillMaxSize(),
            tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
        )

        // Progress ring drawn around the close icon
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The oval is inset by the stroke width so the centred 1.2dp stroke stays inside the
            // 16dp box: the arc runs on a 14dp square.
            val strokeWidth = 1.dp.toPx()
            val inset = strokeWidth
            // Starts at 12 o'clock and sweeps clockwise in proportion to progress, e.g. 0.25 gives
            // a 90° arc.
            drawArc(
                color = brandColor,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - inset * 2, size.height - inset * 2),
                style = Stroke(width = 1.2.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
private fun ContinueWatchingConfirmButton(
    label: String?,
    onClick: () -> Unit,
) {
    SmallButton(
        onClick = onClick,
        shape = MyukoTheme.shapes.small,
        contentPadding = PaddingValues(
            horizontal = MyukoTheme.paddings.large,
            vertical = MyukoTheme.paddings.small,
        ),
    ) {
        // Only whether label is null matters here; its text is never displayed.
        SingleText(
            if (label != null) "继续投屏" else "跳转播放",
            style = MyukoTheme.typography.labelMedium.copy(
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * A static local: changing the provided value recomposes the whole subtree below it. None applies
 * when nothing provides a value.
 */
private val LocalHomeVipDockState = staticCompositionLocalOf<HomeVipDockState> {
    HomeVipDockState.None
}

/**
 * 30_000 of 120_000 ms puts this item's progress at 25%.
 */
private val fakeContinueWatchingItem = ContinueWatchingItem(
    dramaGuid = "1",
    dramaTitle = "间谍教室",
    coverUrl = "",
    routeSource = "main",
    positionSeconds = 3,
    positionLabel = "第 3 集",
    progressMs = 30_000,
    durationMs = 120_000,
)
