/*
 * Renders a user's title badges in a wrapping row, choosing per title between plain text, a fixed
 * catalog image or a text bubble, depending on whether the bubble-skin catalog has its style and
 * whether that style is a fixed image. Titles whose style id is missing from the catalog trigger a
 * catalog refresh, and image loads rejected with HTTP 401 or 403 anywhere in the cause chain ask
 * the catalog repository to refresh that style's image. Every badge aligns on
 * TextBubbleTextCenterLine, which the fixed-image layout computes itself from the skin's canvas
 * and content insets.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.network.HttpException

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImagePainterAutoRetry
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.LocalImageRetrySignal
import com.yy.myuko.feature.textbubble.TextBubble
import com.yy.myuko.feature.textbubble.TextBubbleRenderError
import com.yy.myuko.feature.textbubble.provideTextBubbleTextCenterLine
import com.yy.myuko.feature.textbubble.TextBubbleTextCenterLine
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinStyle
import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.presentation.bubbleskin.LocalBubbleSkinCatalog
import com.yy.myuko.shared.presentation.bubbleskin.LocalBubbleSkinCatalogRepository
import com.yy.myuko.shared.presentation.widget.theme.userTitleBadgeStyle

import kotlinx.coroutines.launch

import kotlin.math.min
import kotlin.math.roundToInt

private val badgesLogger = logger("UserTitleBadges")

/**
 * HTTP status codes that mark an image URL's signature as rejected, which triggers
 * refreshOnImageRejected instead of only a log line.
 */
private val SIGNATURE_REJECTED_HTTP_CODES = setOf(401, 403)

@Composable
fun UserTitleBadges(titles: List<UserTitle>, modifier: Modifier = Modifier, animate: Boolean = false) {
    val catalog = LocalBubbleSkinCatalog.current
    // Keyed on catalog and titles, so the filter reruns when the catalog arrives or refreshes. A
    // title with an unknown style survives only if it has non-blank text to show as plain text.
    val knownTitles = remember(catalog, titles) {
        titles.filter {
            catalog?.findStyle(it.styleId) != null || it.text.isNotBlank()
        }
    }
    // Built from all titles, not knownTitles, so a hidden title with an unknown style still asks
    // for a catalog refresh.
    val refreshOnMissStyleIds = titles.map(UserTitle::styleId)
    RefreshCatalogOnMissEffect(
        catalog = catalog,
        refreshOnMissStyleIds = refreshOnMissStyleIds,
    )
    // The refresh effect must be called before this early return, otherwise an empty row would
    // never request the missing styles.
    if (knownTitles.isEmpty()) return

    val badgeStyle = MyukoTheme.userTitleBadgeStyle
    val textStyle = badgeStyle.textStyle.copy(
        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
    )
    val imageLoader = LocalImageLoader.current
    val catalogRepository = LocalBubbleSkinCatalogRepository.current
    val renderErrorScope = rememberCoroutineScope()
    // Test tag encodes each distinct style id with its count in first-seen order, e.g. ids [a, b,
    // a] give "a:2,b:1".
    val badgeCounts = knownTitles.map(UserTitle::styleId).distinct().joinToString(",") { styleId ->
        "$styleId:${knownTitles.count { it.styleId == styleId }}"
    }
    FlowRow(
        modifier = modifier.testTag("user-title-badges:$badgeCounts"),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        knownTitles.forEach { title ->
            val style = catalog?.findStyle(title.styleId)
            // No catalog style: fall back to ellipsized single-line text, still aligned on the
            // shared center line.
            if (style == null) {
                Text(
                    text = title.text,
                    modifier = Modifier.alignBy(TextBubbleTextCenterLine).provideTextBubbleTextCenterLine(),
                    style = textStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else if (style.isFixedImage) {
                UserTitleFixedImage(
                    title = title,
                    style = style,
                    imageLoader = imageLoader,
                    maxWidth = badgeStyle.maxBubbleWidth,
                    modifier = Modifier.alignBy(TextBubbleTextCenterLine),
                    onImageRejected = { imageUrl ->
                        catalogRepository?.refreshOnImageRejected(style.styleId, imageUrl)
                    },
                )
            } else {
                // Arguments are positional. badgeStyle.textStyle and the color-adjusted textStyle
                // are both passed in the order the TextBubble signature expects.
                TextBubble(
                    title.text,
                    style.skin,
                    style.staticImageUrl,
                    imageLoader,
                    badgeStyle.maxBubbleWidth,
                    Modifier.alignBy(TextBubbleTextCenterLine),
                    style.animatedImageUrl,
                    animate,
                    badgeStyle.textStyle,
                    1,
                    TextOverflow.Ellipsis,
                    textStyle,
                ) { error ->
                    badgesLogger.w { "头衔(样式 ${title.styleId})渲染降级:$error" }
                    // Null for failures that are not 401/403 rejections, so ordinary load errors
                    // are only logged.
                    val rejectedUrl = rejectedImageUrl(error, style)
                    if (rejectedUrl != null && catalogRepository != null) {
                        // The error callback is not run in a coroutine, so the suspend refresh is
                        // launched in the composition scope and is cancelled if the badges leave
                        // composition.
                        renderErrorScope.launch {
                            catalogRepository.refreshOnImageRejected(style.styleId, rejectedUrl)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RefreshCatalogOnMissEffect(
    catalog: BubbleSkinCatalog?,
    refreshOnMissStyleIds: List<String>,
) {
    // Blank ids are skipped and duplicates collapsed, so each missing style is requested once per
    // effect run.
    val missingStyleIds = remember(catalog, refreshOnMissStyleIds) {
        refreshOnMissStyleIds
            .distinct()
            .filter { it.isNotBlank() && catalog?.findStyle(it) == null }
    }
    if (missingStyleIds.isEmpty()) return

    // Without a repository in the composition there is nothing to refresh, so no effect is
    // started.
    val catalogRepository = LocalBubbleSkinCatalogRepository.current ?: return
    val networkGeneration = LocalImageRetrySignal.current
    // Restarts when the retry signal changes, so missing styles are requested again under the new
    // networkGeneration.
    LaunchedEffect(missingStyleIds, networkGeneration) {
        missingStyleIds.forEach { styleId ->
            catalogRepository.refreshOnMiss(styleId, networkGeneration)
        }
    }
}

@Composable
private fun UserTitleFixedImage(title: UserTitle,
                                style: BubbleSkinStyle,
                                imageLoader: ImageLoader,
                                maxWidth: Dp,
                                modifier: Modifier = Modifier,
                                onImageRejected: suspend (imageUrl: String) -> Unit = {}) {
    val imageModel = style.staticImageUrl
    val painter = rememberAsyncImagePainter(
        model = imageModel,
        imageLoader = imageLoader,
    )
    // The state holder itself is handed to the retry helper, while the delegated value drives
    // logging and visibility here.
    val imageStateHolder = painter.state.collectAsState()
    val imageState by imageStateHolder
    AsyncImagePainterAutoRetry(
        model = imageModel,
        painter = painter,
        state = imageStateHolder,
    )
    // Runs once per state change. Only an Error state is logged and checked for signature
    // rejection.
    LaunchedEffect(imageState) {
        val error = imageState as? AsyncImagePainter.State.Error ?: return@LaunchedEffect
        badgesLogger.w {
            "头衔(样式 ${style.styleId})固定图加载失败,不展示该头衔:${error.result.throwable}"
        }
        if (isImageSignatureRejected(error.result.throwable)) onImageRejected(style.staticImageUrl)
    }
    // While loading or after an error nothing is emitted, so the title takes no space in the row.
    if (imageState !is AsyncImagePainter.State.Success) return

    val skin = style.skin
    // Named padding but holds the skin's bubble opacity, used as draw alpha; it defaults to fully
    // opaque when bubbleStyle is null.
    val padding = skin.bubbleStyle?.opacity ?: 1f
    val accessibilityModifier = modifier.semantics {
        contentDescription = title.text
    }
    val targetSizeModifier = accessibilityModifier
        .drawBehind { with(painter) { draw(size = size, alpha = padding) } }
    Layout(
        modifier = targetSizeModifier,
    ) { _, constraints ->
        val pxPerCanvasPx = 1.dp.toPx() / skin.assetScale
        val slotsWidth = skin.canvas.widthPx * pxPerCanvasPx
        val slotsHeight = skin.canvas.heightPx * pxPerCanvasPx
        // 不放大,仅在超出 maxWidth 或父约束时等比缩小
        val maxWidthPx = if (constraints.hasBoundedWidth) {
            min(
                maxWidth.toPx(),
                constraints.maxWidth.toFloat(),
            )
        } else {
            maxWidth.toPx()
        }
        val maxHeightPx =
            if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else Float.POSITIVE_INFINITY
        // 铺满与不撑破等比取交:宽高比各异时宁可不铺满也绝不撑破父约束
        val scale = pxPerCanvasPx * min(
            1f,
            min(maxWidthPx / slotsWidth, maxHeightPx / slotsHeight),
        )
        val bubbleWidth = (skin.canvas.widthPx * scale).roundToInt()
        val bubbleHeight = (skin.canvas.heightPx * scale).roundToInt()
        // With top and bottom insets of 10 at scale 1.2: textTop 12, textBottom (80−10)×1.2 = 84,
        // so the center line sits at 48 px.
        val textTop = skin.contentInsets.topPx * scale
        val textBottom = (skin.canvas.heightPx - skin.contentInsets.bottomPx) * scale
        layout(bubbleWidth, bubbleHeight, mapOf(TextBubbleTextCenterLine to ((textTop + textBottom) / 2f).roundToInt())) {
            // 固定图只被 drawBehind 插画,不放子节点,放置无副作用
        }
    }
}

/**
 * Walks the error and at most seven causes (eight throwables in all) looking for an HTTP 401/403
 * response.
 */
fun isImageSignatureRejected(error: Throwable): Boolean {
    var current: Throwable? = error
    var depth = 0
    // 只沿 cause 链向下查找有限层
    while (current != null && depth < 8) {
        if (current is HttpException && current.response.code in SIGNATURE_REJECTED_HTTP_CODES) {
            return true
        }
        current = current.cause
        depth++
    }
    return false
}

/**
 * Maps a bubble render error to the URL that was rejected: the static URL for static failures, the
 * animated URL when present for animated failures, and null for any other error or non-rejection
 * cause.
 */
fun rejectedImageUrl(error: TextBubbleRenderError, style: BubbleSkinStyle): String? {
    if (error is TextBubbleRenderError.StaticImageLoadFailed) {
        val staticImageUrl = style.staticImageUrl
        return if (isImageSignatureRejected(error.cause)) staticImageUrl else null
    }
    if (error is TextBubbleRenderError.AnimatedImageLoadFailed) {
        val animatedImageUrl = style.animatedImageUrl
        if (animatedImageUrl != null && isImageSignatureRejected(error.cause)) {
            return animatedImageUrl
        }
    }
    return null
}
