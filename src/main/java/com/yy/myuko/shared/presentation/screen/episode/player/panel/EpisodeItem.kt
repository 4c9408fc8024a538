/*
 * Builds the episode grid cell and decides when its playing wave may move. A composition local
 * carries whether the current episode is playing, and the cell reads it to choose between the
 * playing indicator and a small spacer before the label. episodeWaveAnimating combines the
 * playback, lifecycle, picture-in-picture and fullscreen flags into one Boolean, which fits that
 * local. The cell itself holds no state: colours, the VIP tag and clicks all come from its
 * parameters and the theme.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** 当前集是否正在播放（驱动选集项里的音波动画）；默认 false。 */
val LocalEpisodeIsPlaying: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * 音波只在页面可见时动：正在播放、已 resume，且不在画中画或全屏（选集列表看不到）。
 */
fun episodeWaveAnimating(
    isPlaying: Boolean,
    isInPictureInPictureMode: Boolean,
    isFullscreen: Boolean,
    isResumed: Boolean,
): Boolean = isPlaying && isResumed && !isInPictureInPictureMode && !isFullscreen

/**
 * 选集项：当前集用 [containerColor] 底色与品牌色文字，其余用 [bgColor] 与 [textOnContainerColor]。
 * [checkSelectedIdentifier] 为 true 时当前集前面显示音波；[isVip] 且 [itemFlag] 时右上角标 VIP。
 */
@Composable
fun EpisodeItem(
    itemText: String,
    isVip: Boolean,
    checkSelectedIdentifier: Boolean,
    isCurrentEpisode: Boolean,
    containerColor: Color,
    bgColor: Color,
    modifier: Modifier = Modifier,
    textOnContainerColor: Color = MyukoTheme.colorScheme.textAndIconColorPrimary,
    itemFlag: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = MyukoTheme.colorScheme
    // The Box stacks the centred label row and the VIP tag in the corner; the clip comes before
    // background and clickable so both follow the rounded small shape. Clicks use the
    // focus-ring-only indication taken from the composition.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(MyukoTheme.shapes.small)
            .background(if (isCurrentEpisode) containerColor else bgColor)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot exists only on the current episode, and only when the identifier is
            // requested; every other cell starts directly with its text.
            if (checkSelectedIdentifier && isCurrentEpisode) {
                // While playing, the wave indicator leads the label; otherwise an extra-small
                // spacer takes its place, so the current cell still keeps a leading gap.
                if (LocalEpisodeIsPlaying.current) {
                    ComposableSingletonsEpisodeItem.playingIndicator(this)
                } else {
                    Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                }
            }
            // Long titles are cut to one line with an ellipsis. The current episode always uses
            // the brand colour, whatever textOnContainerColor is passed.
            Text(
                text = itemText,
                color = if (isCurrentEpisode) colors.brandColor else textOnContainerColor,
                style = MyukoTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The tag needs both flags, so passing itemFlag = false hides it even on a VIP episode. It
        // is aligned to the Box's top-end corner and drawn over the label row, in white 8 sp text
        // on the brand colour.
        if (isVip && itemFlag) {
            Text(
                text = "VIP",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(MyukoTheme.shapes.extraSmall)
                    .background(colors.brandColor)
                    .padding(horizontal = 3.dp),
                color = Color.White,
                fontSize = 8.sp,
            )
        }
    }
}
