package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.ContentScale
import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * The skin wallpaper of the episode page: the skin's secondary-page background (which may be
 * animated), cropped over the page color, as on the other secondary pages.
 */
internal object EpisodeContentSkinsBackgroundSpec {
    val contentScale: ContentScale = ContentScale.Crop
    val alignment: Alignment = Alignment.Center
    val url: String?
        @Composable get() = LocalSkinsConfig.current?.secondaryPage?.background
}

/**
 * 动态皮肤壁纸动态背景。
 */
fun Modifier.episodeContentSkinsBackground(): Modifier = composed {
    // composed is needed because MyukoTheme.colorScheme can only be read inside a composition.
    val spec = EpisodeContentSkinsBackgroundSpec
    val contentScale = spec.contentScale
    val alignment = spec.alignment
    skinsBackground(
        color = MyukoTheme.colorScheme.bgColorPage,
        contentScale = contentScale,
        alignment = alignment,
        isDynamic = true,
        url = spec.url
    )
}
