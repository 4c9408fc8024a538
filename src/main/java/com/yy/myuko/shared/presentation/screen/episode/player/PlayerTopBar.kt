/*
 * Draws the top bar laid over the video player: an optional system status row above one horizontal
 * row holding a back button, the title and action icons. Each icon button forwards its click
 * straight to the matching lambda passed in, and the bar keeps no state of its own. Which items
 * appear depends on the Boolean parameters, on whether onMore is non-null, and on two composition
 * locals read during composition.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.system.LocalPlatform
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.More
import com.yy.myuko.shared.presentation.res.icon.PlayArrowLeft
import com.yy.myuko.shared.presentation.res.icon.PlayAspectRatio
import com.yy.myuko.shared.presentation.res.icon.PlayCast
import com.yy.myuko.shared.presentation.res.icon.SmallWindow1
import com.yy.myuko.shared.presentation.screen.episode.LocalCastEntryHint
import com.yy.myuko.shared.presentation.screen.episode.LocalCastingBadgeInNavBar
import com.yy.myuko.shared.presentation.screen.episode.player.status.PlayerSystemStatusBar

/**
 * showStatusBar defaults to false and onMore to null, so a caller that omits them gets neither the
 * status row nor the More button.
 */
@Composable
fun PlayerTopBar(
    videoName: String,
    showPictureInPicture: Boolean,
    showCast: Boolean,
    showStatusBar: Boolean = false,
    onBackPressed: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onAspectRatio: () -> Unit,
    onCast: () -> Unit,
    onShare: () -> Unit,
    onMore: (() -> Unit)? = null,
) {
    Box {
        Column {
            // When shown, the status row sits above the control row in the Column and pushes it
            // down; its bottom padding is zero, so nothing extra separates the two.
            if (showStatusBar) {
                PlayerSystemStatusBar(
                    modifier = Modifier.fillMaxWidth()
                        .padding(
                            start = MyukoTheme.paddings.huge,
                            top = MyukoTheme.paddings.extraSmall,
                            end = MyukoTheme.paddings.huge,
                            bottom = 0.dp,
                        ),
                )
            }
            val focusManager = rememberUpdatedState(LocalFocusManager.current)
            // One tint is read once and applied to the title and every icon, so changing it here
            // recolors the whole bar.
            val captionColor = MyukoTheme.colorScheme.textAndIconColorAnti
            // Vertical centering keeps the single-line title level with the icon buttons; this row
            // uses the extraSmall horizontal padding, while the status row above uses huge.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.extraSmall), verticalAlignment = Alignment.CenterVertically) {
                val platform = LocalPlatform.current
                IconButton(onClick = onBackPressed, modifier = Modifier) {
                    Icon(imageVector = AppIcons.PlayArrowLeft, contentDescription = "返回", tint = captionColor)
                }
                // Both branches give the middle slot weight 1f, so the trailing icons stay pushed
                // to the end whether it holds the title or an empty spacer.
                if (LocalCastingBadgeInNavBar.current) {
                    // The title is hidden while the casting badge is shown in the nav bar.
                    Spacer(modifier = Modifier.weight(1f))
                } else {
                    // With one line and a middle ellipsis, a long name keeps its beginning and end
                    // visible and loses characters from the middle.
                    Text(
                        text = videoName,
                        style = MyukoTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                        color = captionColor,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                }
                if (showPictureInPicture) {
                    IconButton(onClick = onEnterPictureInPicture) {
                        Icon(imageVector = AppIcons.SmallWindow1, contentDescription = "画中画", tint = captionColor)
                    }
                }
                // The aspect-ratio button has no flag and is always present.
                IconButton(onClick = onAspectRatio) {
                    Icon(imageVector = AppIcons.PlayAspectRatio, contentDescription = "比例", tint = captionColor)
                }
                if (showCast) {
                    IconButton(onClick = onCast) {
                        // The inner Box lets the hint dot overlay the icon's top-end corner rather
                        // than sit beside it.
                        Box {
                            Icon(imageVector = AppIcons.PlayCast, contentDescription = "投屏", tint = captionColor)
                            // 投屏入口提示：右上角小圆点。
                            if (LocalCastEntryHint.current) {
                                // A 6 dp circle in the brand color; it appears only when showCast
                                // and the hint local are both true.
                                Box(modifier = Modifier.align(Alignment.TopEnd)
                                    .size(6.dp).background(color = MyukoTheme.colorScheme.brandColor, shape = CircleShape))
                            }
                        }
                    }
                }
                // The More button exists only when a callback is given, and that non-null lambda
                // becomes its onClick directly.
                onMore?.let { showMore ->
                    IconButton(onClick = showMore) {
                        Icon(imageVector = AppIcons.More, contentDescription = "更多", tint = captionColor)
                    }
                }
            }
        }
    }
}
