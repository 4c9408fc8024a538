/*
 * Composables that cover the player area when no video picture is showing: a cropped, dimmed cover
 * for the inactive player, a fitted cover before the first frame, a round play button and a back
 * button. They only draw and pass clicks on. Which one shows, and when, is up to the caller.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Play1
import com.yy.myuko.shared.presentation.res.icon.PlayArrowLeft

/** 播放器未激活时的封面：铺满裁切的封面图，上面压一层半透明黑。 */
@Composable
fun InactiveCoverLayer(
    coverUrl: String,
    modifier: Modifier = Modifier,
) {
    // The black background shows wherever the image has not drawn. Crop fills the whole area and
    // cuts off the edges that do not fit.
    Box(modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            url = coverUrl,
            contentDescription = "剧集封面",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // This box is drawn after the image, so the 30% black layer sits on top and darkens the
        // whole cover.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))
    }
}

/** 首帧前的启动封面：有封面时按比例铺在黑底上，没有时只是黑底。 */
@Composable
fun StartupCover(
    coverUrl: String?,
    modifier: Modifier = Modifier,
) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // A null or blank url skips the image, leaving plain black. Fit keeps the whole cover in
        // view, with black bars where the aspect ratios differ.
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                url = coverUrl,
                contentDescription = "剧集封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** 封面中央的播放按钮；[onClick] 为 null 时只作展示，不响应点击。 */
@Composable
fun CoverPlayButton(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // With no onClick there is no clickable modifier at all, so the button takes no clicks and
    // shows no indication. The indication used shows only a focus ring.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            onClick = onClick,
        )
    } else {
        Modifier
    }
    // The clip comes before the background, so the 40% black fill is drawn as a 48.dp circle.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.4f))
            .then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = AppIcons.Play1,
            contentDescription = "播放",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}

/** 封面左上角的返回按钮。 */
@Composable
fun CoverBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // IconButton adds its own click handling around the icon.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(imageVector = AppIcons.PlayArrowLeft, contentDescription = "返回", tint = Color.White)
    }
}
