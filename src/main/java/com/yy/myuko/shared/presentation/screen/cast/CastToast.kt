/*
 * Shows cast-related UI: a centered overlay with a spinner, a title, an optional media title and
 * an optional description while casting switches, plus short icon-and-text toasts for playback
 * commands. CastSwitchingToast takes its colors from castSwitchingToastColors. showCastFeedback
 * turns a feedback's icon into an ImageVector through castFeedbackIcon and passes a white
 * icon-text toast to Toaster. The play and pause circle icons are built once, on first use, and
 * reused after that.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import com.yy.myuko.core.ui.foundation.widgets.toast.Toast
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastIcons
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.castSeekBackward10
import com.yy.myuko.shared.presentation.res.icon.castSeekForward10
import com.yy.myuko.shared.presentation.res.icon.castVolumeLow
import com.yy.myuko.shared.presentation.res.icon.mute
import com.yy.myuko.shared.presentation.res.icon.sound

@Composable
fun CastSwitchingToast(notice: CastSwitchingNotice) {
    val colors = castSwitchingToastColors()

    // The Box fills the available space and is padded, so the content-sized Surface sits centered
    // and never touches the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(MyukoTheme.paddings.huge),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.testTag("cast_switching_toast"),
            shape = MyukoTheme.shapes.smallMedium,
            color = colors.background,
        ) {
            Column(
                modifier = Modifier.padding(MyukoTheme.paddings.huge),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                // The ring's diameter is the giant token plus the medium token, and its stroke is
                // half the extraSmall token.
                RingProgressIndicator(
                    modifier = Modifier.size(MyukoTheme.paddings.giant + MyukoTheme.paddings.medium),
                    color = colors.content,
                    strokeWidth = MyukoTheme.paddings.extraSmall / 2,
                )
                Text(
                    text = notice.title,
                    color = colors.content,
                    textAlign = TextAlign.Center,
                    style = MyukoTheme.typography.bodyLarge,
                )
                // A null media title and an empty one are treated the same and emit nothing. This
                // avoids a blank line and the extra spacedBy gap that an empty Text would add.
                notice.mediaTitle?.takeIf { it.isNotEmpty() }?.let { mediaTitle ->
                    Text(
                        text = mediaTitle,
                        color = colors.description,
                        textAlign = TextAlign.Center,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
                // Same rule as the media title, so the description always renders below it when
                // both are present.
                notice.description?.takeIf { it.isNotEmpty() }?.let { description ->
                    Text(
                        text = description,
                        color = colors.description,
                        textAlign = TextAlign.Center,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The description color is the content color at TOAST_DESCRIPTION_ALPHA. For example, fully opaque
 * content becomes 66% opaque, which makes secondary lines dimmer than the title.
 */
@Composable
fun castSwitchingToastColors(): CastSwitchingToastColors {
    val colors = MyukoTheme.colorScheme
    return CastSwitchingToastColors(
        background = colors.bgColorToast,
        content = colors.textAndIconColorToast,
        description = colors.textAndIconColorToast.copy(alpha = TOAST_DESCRIPTION_ALPHA),
    )
}

/**
 * This is a plain function, not a composable, so it can run from event handlers. It reaches the
 * screen only through Toaster.show.
 */
fun showCastFeedback(feedback: CastFeedback) {
    Toaster.show(
        Toast.IconText(
            text = feedback.message,
            icon = feedback.icon.castFeedbackIcon(),
            color = Color.White,
        ),
    )
}

/**
 * Built lazily the first time it is read, then reused. The outline is a radius-10 circle around
 * (12,12), drawn as two half arcs: from the top point (12,2) to the bottom (12,22) and back.
 */
private val castPlayCircleIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "CastPlayCircle",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            stroke = SolidColor(Color.White),
            strokeLineWidth = FEEDBACK_STROKE_WIDTH,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(12f, 2f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 22f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 2f)
        }
        // A filled triangle with vertices (10.5,8), (16,12) and (10.5,16). It points right and is
        // vertically centered on y=12.
        path(fill = SolidColor(Color.White)) {
            moveTo(10.5f, 8f)
            lineTo(16f, 12f)
            lineTo(10.5f, 16f)
            close()
        }
    }.build()
}

private val castPauseCircleIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "CastPauseCircle",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            stroke = SolidColor(Color.White),
            strokeLineWidth = FEEDBACK_STROKE_WIDTH,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(12f, 2f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 22f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 2f)
        }
        // Two filled bars, each 2 wide and 8 tall, at x 9–11 and x 13–15. They leave a 2-unit gap
        // centered on x=12.
        path(fill = SolidColor(Color.White)) {
            moveTo(9f, 8f)
            lineTo(11f, 8f)
            lineTo(11f, 16f)
            lineTo(9f, 16f)
            close()
            moveTo(13f, 8f)
            lineTo(15f, 8f)
            lineTo(15f, 16f)
            lineTo(13f, 16f)
            close()
        }
    }.build()
}

// Paused shows the play glyph and Resumed the pause glyph.
private fun CastFeedbackIcon.castFeedbackIcon(): ImageVector =
    when (this) {
        // The when has no else branch, so adding a CastFeedbackIcon value stops compilation until
        // that value is mapped here.
        CastFeedbackIcon.Success -> ToastIcons.success
        CastFeedbackIcon.Paused -> castPlayCircleIcon
        CastFeedbackIcon.Resumed -> castPauseCircleIcon
        CastFeedbackIcon.SeekBackward -> AppIcons.castSeekBackward10
        CastFeedbackIcon.SeekForward -> AppIcons.castSeekForward10
        CastFeedbackIcon.VolumeUp -> AppIcons.sound
        CastFeedbackIcon.VolumeDown -> AppIcons.castVolumeLow
        CastFeedbackIcon.Muted -> AppIcons.mute
    }

/**
 * Alpha applied to the toast content color to produce the description color.
 */
private const val TOAST_DESCRIPTION_ALPHA = 0.66f

/**
 * Stroke width in viewport units out of 24. It is shared by the play and pause circle outlines.
 */
private const val FEEDBACK_STROKE_WIDTH = 1.5f
