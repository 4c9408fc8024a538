/*
 * Draws the narrow-screen, normal-state bottom bar of the episode player as one Row: a play/pause
 * icon, the current time, a shared progress slider, the total duration, and fullscreen shortcut
 * icons. The main composable collects the player's media properties, position and
 * playing-or-stalled flows. It hands the slider's preview and seek callbacks to a state holder
 * from rememberMediaProgressSliderState, and a preview also cancels any long-press fast skip. Both
 * time texts are drawn under a density whose fontScale is capped at 1.3 by
 * capNarrowNormalTimeDensity. The fullscreen icons take 18dp in layout, but each one takes clicks
 * over a wider area that is 48dp tall.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrownormal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.business.skins.ui.skinsProgressThumbUrl
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.data.MediaCacheProgressInfo
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipState
import com.yy.myuko.feature.videoplayer.ui.progress.FixedWidthTimeText
import com.yy.myuko.feature.videoplayer.ui.progress.MediaProgressSlider
import com.yy.myuko.feature.videoplayer.ui.progress.MediaProgressSliderDefaults
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressMarkerRange
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressSeekCommit
import com.yy.myuko.feature.videoplayer.ui.progress.rememberMediaProgressSliderState
import com.yy.myuko.shared.presentation.res.icon.Expand
import com.yy.myuko.shared.presentation.res.icon.PlayPause
import com.yy.myuko.shared.presentation.res.icon.PlayStart
import com.yy.myuko.shared.presentation.res.icon.PortraitOrientation
import com.yy.myuko.shared.presentation.screen.episode.widget.SkinProgressThumb
import com.yy.myuko.shared.presentation.screen.episode.widget.SkinProgressThumbSize

import kotlin.ranges.coerceAtMost

import org.openani.mediamp.MediampPlayer

/**
 * 窄屏·正常态底栏：不带弹幕按钮、不带章节详情入口，可带章节标记。
 *
 * 播放/暂停按钮 → 左时间 → 进度条（weight(1f) 分担剩余宽度）→ 右时间 → 竖屏/横屏全屏按钮。
 */
@Composable
fun NarrowNormalBottomBar(
    playerState: MediampPlayer,
    /** 长按快进状态；拖动预览进度时取消长按。null 时不做处理。 */
    fastSkipState: PlayerFastSkipState? = null,
    onSeekTo: (ProgressSeekCommit) -> Unit,
    onTogglePause: () -> Unit,
    onPortraitFullscreen: () -> Unit,
    onLandscapeFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    /** 是否显示竖屏全屏按钮。 */
    showPortrait: Boolean = true,
    /** 进度条上的分段标记。 */
    markers: List<ProgressMarkerRange> = emptyList(),
) {
    // mediaProperties can be null before media is known, so the duration below falls back to 0.
    val mediaProperties = playerState.mediaProperties.collectAsStateWithLifecycle()
    val currentPositionMillis = playerState.currentPositionMillis.collectAsStateWithLifecycle()
    // A zero duration turns off the clamping of the left time text, and the right text then shows
    // a formatted 0.
    val durationMillis = mediaProperties.value?.durationMillis ?: 0L
    // The flow is remembered per player so that recomposition does not build a new flow and
    // restart collection. The synchronous initial value lets the first frame show the right icon.
    val isPlayingState =
        remember(playerState) { playerState.playingOrStalledFlow() }
            .collectAsStateWithLifecycle(initialValue = playerState.isPlayingOrStalled())
    val p = MyukoTheme.paddings
    val c = MyukoTheme.colorScheme

    // 预览进度时取消长按快进。
    val onPreview: (Long) -> Unit = remember(fastSkipState) {
        {
            // With a null fastSkipState, a preview does nothing extra here.
            fastSkipState?.cancelLongPress()
        }
    }

    // 进度逻辑 state holder
    val sliderState = rememberMediaProgressSliderState(
        player = playerState, onPreview = onPreview, onSeekTo = onSeekTo,
    )

    // The caller's modifier is applied first, and full width and padding are added after it.
    val barModifier =
        modifier
            .fillMaxWidth()
            .padding(horizontal = p.huge, vertical = p.large)
    // spacedBy puts the same p.large gap between all five children. The fullscreen group spaces
    // its own icons internally.
    Row(
        modifier = barModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(p.large),
    ) {
        // 播放/暂停按钮：透明图标 + 点击热区，位于 Row 最左。
        val isPlaying = isPlayingState.value
        // A stalled player counts as playing, so the pause icon shows while it is buffering.
        val playIcon = if (isPlaying) com.yy.myuko.shared.presentation.res.icon.AppIcons.PlayPause else com.yy.myuko.shared.presentation.res.icon.AppIcons.PlayStart
        val playContentDescription = if (isPlaying) "暂停" else "播放"
        // Here the visible 18dp is also the whole click area, unlike the fullscreen icons, whose
        // hit box is larger.
        val playButtonModifier =
            Modifier
                .size(18.dp)
                .clickable(
                    // 只画焦点环的 indication。
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onTogglePause,
                )
        Icon(
            imageVector = playIcon,
            contentDescription = playContentDescription,
            modifier = playButtonModifier,
            tint = c.textAndIconColorPrimary,
        )
        // 时间文本的 fontScale 封顶到 1.3。
        val timeDensity = capNarrowNormalTimeDensity(LocalDensity.current)
        // Only the two time texts get the capped density, while the slider and icons keep the
        // ambient one. At fontScale 2.0 the 12sp text renders as if fontScale were 1.3, about
        // 15.6sp.
        CompositionLocalProvider(LocalDensity provides timeDensity) {
            // Position is passed as a lambda so that the read happens inside the child composable.
            NarrowNormalCurrentTimeText(
                currentPositionMillis = { currentPositionMillis.value },
                durationMillis = durationMillis,
                color = c.textAndIconColorPrimary,
                style = LocalTextStyle.current.merge(
                    TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                    ),
                ),
            )
        }

        // 跟随皮肤的进度条 thumb 图片；null 时不传自定义 thumb。
        val runtimeProgressThumbUrl = skinsProgressThumbUrl()
        // This always yields null, so the slider is given no cache progress to show.
        val cacheDisplayInfo: () -> MediaCacheProgressInfo? = { null }
        val sliderColors = MediaProgressSliderDefaults.colors(
            mainProgress = c.componentBorder,
            sliderAndDraggedProgress = c.brandColor,
            stopProgress = c.textAndIconColorPrimary,
        )
        // It stays null when the skin supplies no thumb URL, and then no custom thumb is passed to
        // the slider.
        val runtimeProgressThumb: (@Composable BoxScope.() -> Unit)? =
            runtimeProgressThumbUrl?.let { url ->
                {
                    NarrowNormalProgressThumb(url = url)
                }
            }
        // 共享进度条
        MediaProgressSlider(
            sliderState = sliderState,
            cacheDisplayInfo = cacheDisplayInfo,
            colors = sliderColors,
            thumbContent = runtimeProgressThumb,
            markers = markers,
            restoreGlowColor = c.brandColor.copy(alpha = 0.45f),
            // 进度条分担 Row 的剩余宽度。
            modifier =
                Modifier
                    .weight(1f),
        )
        // 右时间：总时长，同样封顶 fontScale。
        CompositionLocalProvider(LocalDensity provides timeDensity) {
            // Total duration; it formats 0 when media properties are not yet available.
            Text(
                text = formatDurationMs(durationMillis),
                color = c.textAndIconColorPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                softWrap = false, // 时间串不换行
                maxLines = 1,
            )
        }

        // 竖屏/横屏全屏按钮
        NarrowNormalFullscreenIcons(
            showPortrait = showPortrait,
            onPortraitFullscreen = onPortraitFullscreen,
            onLandscapeFullscreen = onLandscapeFullscreen,
        )
    }
}

/**
 * Calling currentPositionMillis inside this composable makes position updates recompose only this
 * text.
 */
@Composable
private fun NarrowNormalCurrentTimeText(
    currentPositionMillis: () -> Long,
    durationMillis: Long,
    color: Color,
    style: TextStyle,
) {
    val currentPosition = currentPositionMillis()
    // Clamping applies only when the duration is known. With a position of 125000 and a duration
    // of 120000, 120000 is formatted; with a duration of 0 the raw position is used. The same
    // durationMillis is passed as maxMs.
    FixedWidthTimeText(
        text =
            formatDurationMs(
                ms = if (durationMillis > 0L) currentPosition.coerceAtMost(durationMillis) else currentPosition,
                maxMs = durationMillis,
            ),
        color = color,
        style = style,
    )
}

/**
 * Passed to SkinProgressThumb as fallbackDotDiameter.
 */
private val NarrowNormalProgressThumbFallbackDotDiameter = 10.dp

/**
 * 窄形态底栏全屏图标的可见尺寸。
 * 竖向点击热区由 [NarrowNormalFullscreenIconHitHeight] 固定为 48dp。
 */
internal val NarrowNormalFullscreenIconSize = 18.dp
private val NarrowNormalFullscreenIconSpacing = 20.dp
/**
 * Fixed vertical hit height, independent of the 18dp visible icon.
 */
private val NarrowNormalFullscreenIconHitHeight = 48.dp

/**
 * The hit width is the icon plus one full spacing; with a 20dp spacing it would be 38dp.
 */
internal fun narrowNormalFullscreenIconHitWidth(spacing: Dp): Dp = NarrowNormalFullscreenIconSize + spacing

/**
 * 窄屏底栏里的透明全屏快捷按钮：外层按图标尺寸占位；真正响应点击的是内部
 * [iconHitWidth] × [NarrowNormalFullscreenIconHitHeight] 的 [Box] clickable，
 * 点击反馈只画 [LocalFocusRingOnlyIndication] 的焦点环。
 */
@Composable
private fun NarrowNormalFullscreenIcon(
    icon: ImageVector,
    contentDescription: String,
    iconHitWidth: Dp,
    onClick: () -> Unit,
) {
    // The outer box reserves only the icon size, so the Row spacing is measured from the 18dp
    // icons, not from the hit boxes.
    Box(
        modifier = Modifier.size(NarrowNormalFullscreenIconSize),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize overrides the parent's 18dp constraint, so this box overflows, centered on
        // the icon. Each side reaches half a spacing past the icon, so two neighbouring hit areas
        // meet exactly at the middle of their gap.
        Box(
            modifier = Modifier
                .requiredSize(width = iconHitWidth, height = NarrowNormalFullscreenIconHitHeight)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(NarrowNormalFullscreenIconSize),
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
        }
    }
}

/**
 * 窄形态右端的全屏快捷按钮：可选的"竖屏全屏" + "横屏全屏"。
 * 按钮间距为主题的 massive 间距，点击热区宽度为图标尺寸加上该间距。
 */
@Composable
internal fun NarrowNormalFullscreenIcons(
    showPortrait: Boolean,
    onPortraitFullscreen: () -> Unit,
    onLandscapeFullscreen: () -> Unit,
) {
    // The same value sets both the gap between icons and the extra hit width.
    val spacing = MyukoTheme.paddings.massive
    val iconHitWidth = narrowNormalFullscreenIconHitWidth(spacing)

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // When this is false, only the landscape button is drawn.
        if (showPortrait) {
            NarrowNormalFullscreenIcon(
                icon = com.yy.myuko.shared.presentation.res.icon.AppIcons.PortraitOrientation,
                contentDescription = "竖屏全屏",
                iconHitWidth = iconHitWidth,
                onClick = onPortraitFullscreen,
            )
        }
        NarrowNormalFullscreenIcon(
            icon = com.yy.myuko.shared.presentation.res.icon.AppIcons.Expand,
            contentDescription = "横屏全屏",
            iconHitWidth = iconHitWidth,
            onClick = onLandscapeFullscreen,
        )
    }
}

/**
 * 窄形态进度滑块 thumb：公共 [SkinProgressThumb] 加上本形态的尺寸、fallback 点直径与颜色。
 */
@Composable
internal fun NarrowNormalProgressThumb(url: String) {
    // The test tag lets tests find this thumb; size and fallback colour follow this bar's style.
    SkinProgressThumb(
        url = url,
        size = SkinProgressThumbSize,
        fallbackDotDiameter = NarrowNormalProgressThumbFallbackDotDiameter,
        fallbackColor = MyukoTheme.colorScheme.textAndIconColorPrimary,
        modifier = Modifier.testTag("NarrowNormalProgressSkinThumb"),
        contentDescription = "进度条图标",
    )
}

/**
 * A fontScale at or below 1.3 returns the same Density object. Above that, a new Density keeps the
 * pixel density but sets fontScale to 1.3, so 1.5 becomes 1.3.
 */
internal fun capNarrowNormalTimeDensity(density: Density): Density = if (density.fontScale <= 1.3f) {
    density
} else {
    Density(density = density.density, fontScale = 1.3f)
}
