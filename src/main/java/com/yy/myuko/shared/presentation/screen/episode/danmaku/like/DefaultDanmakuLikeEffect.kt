/*
 * Supplies the built-in like icon, chosen by the liked flag, and a "+1" label at the top-end of
 * the enclosing box. The label floats up and fades out over 500 ms each time the state turns from
 * not liked to liked. A single Animatable progress value runs from 0 to 1 and drives the label's
 * visibility, offset and alpha.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayLikeClicked
import com.yy.myuko.shared.presentation.res.icon.PlayLikeNormal

/** [DanmakuLikeEffect] 的默认实现：内置点赞图标 + "+1" 飘字。 */
object DefaultDanmakuLikeEffect : DanmakuLikeEffect {

    override fun icon(liked: Boolean): ImageVector =
        if (liked) AppIcons.PlayLikeClicked else AppIcons.PlayLikeNormal

    @Composable
    override fun BoxScope.Overlay(state: DanmakuLikeUiState) {
        // 上浮飘字：向上浮动并淡出。
        val wasLiked = remember { booleanArrayOf(state.liked) }
        // Starts at 1 so no label shows on first composition, even for an item that is already
        // liked.
        val anim = remember { Animatable(1f) }
        LaunchedEffect(state.liked) {
            // wasLiked holds the previous liked value, so only a false-to-true change plays. On
            // the first run both values match, so the label stays hidden.
            if (state.liked && !wasLiked[0]) {
                anim.snapTo(0f)
                anim.animateTo(1f, animationSpec = tween(durationMillis = 500))
            } else if (!state.liked) {
                // Unliking jumps straight to 1, which hides any label still animating.
                anim.snapTo(1f)
            }
            wasLiked[0] = state.liked
        }
        // derivedStateOf recomposes only when visibility flips, not on every animation frame.
        val showPlusOne by remember { derivedStateOf { anim.value < 1f } }
        if (showPlusOne) {
            Text(
                text = "+1",
                color = Color(0xFFFF6699),
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .testTag("DanmakuLikePlusOne")
                    .graphicsLayer {
                        // At progress 0.5 the label sits 5 dp above its start with alpha 0.5. At
                        // progress 1 it is 10 dp up and fully transparent.
                        translationY = -10.dp.toPx() * anim.value
                        alpha = 1f - anim.value
                    },
            )
        }
    }
}
