/*
 * Shows an episode cover during an episode switch and decides which of two cover layers the player
 * shows. EpisodeSwitchCover loads the image with Fit scaling. On success it stores the URL in a
 * file-level variable shared by every call, so a later cover with the same URL gets its black
 * backing on first composition. rememberPlayerCoverLayers feeds playerCoverLayers a thawed flag
 * that stays true once active has been true.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImagePainter

import com.yy.myuko.core.ui.foundation.widgets.AsyncImage

/** 已成功显示过的换集封面 URL，用于相同封面再次进入时立即铺黑背景。 */
private var lastShownSwitchCoverUrl: String? = null

/** 加载时使用的透明占位 painter。 */
private val SwitchCoverTransparentPainter = ColorPainter(Color.Transparent)
/**
 * 换集封面层内容。Fit 保持原比例不拉伸：
 * 无封面时不加载任何图片；成功加载过相同 URL 后会立即带上实黑背景。
 */
@Composable
internal fun EpisodeSwitchCover(
    coverUrl: String?,
    modifier: Modifier = Modifier,
) {
    // 同一 URL 已成功显示过时立即铺黑背景；URL 变化时重新判定。
    var covered by remember(coverUrl) { mutableStateOf(coverUrl?.isNotBlank() == true && coverUrl == lastShownSwitchCoverUrl) }
    // The black background appears from the start for a known URL, or after onSuccess sets
    // covered; a new coverUrl resets covered through the remember key.
    Box(
        modifier = if (covered) modifier.background(Color.Black) else modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // A null or blank URL requests no image and leaves covered false, so the box stays
        // transparent.
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                url = coverUrl,
                contentDescription = "剧集封面",
                modifier = Modifier.fillMaxSize(),
                placeholder = SwitchCoverTransparentPainter,
                contentScale = ContentScale.Fit,
                onSuccess = { _: AsyncImagePainter.State.Success ->
                    lastShownSwitchCoverUrl = coverUrl
                    covered = true
                },
            )
        }
    }
}

/**
 * 计算播放器封面层开关：
 * - [switching] 且未 [thawed] 时显示主层；
 * - 否则 [loading]，或 [switching] 且已 [thawed] 时显示次层。
 */
internal fun playerCoverLayers(
    loading: Boolean,
    switching: Boolean,
    thawed: Boolean,
): PlayerCoverLayers {
    val essentialLayer = switching && !thawed
    // Excluding essentialLayer keeps the layers exclusive: switching before thaw gives startup
    // only; loading alone, or switching after thaw, gives switch only; all false gives neither.
    val secondaryLayer = (loading || switching && thawed) && !essentialLayer
    return PlayerCoverLayers(
        startupCover = essentialLayer,
        switchCover = secondaryLayer,
    )
}

/**
 * 一旦 [active] 为 true 即锁定，之后即使 [active] 变回 false 也按已锁定计算封面层。
 */
@Composable
internal fun rememberPlayerCoverLayers(
    active: Boolean,
    switching: Boolean,
    loading: Boolean,
): PlayerCoverLayers {
    var thawed by remember { mutableStateOf(false) }
    if (active && !thawed) {
        SideEffect { thawed = true }
    }
    // Passing thawed || active treats the first active composition as thawed before the SideEffect
    // write lands.
    return playerCoverLayers(loading, switching, thawed || active)
}
