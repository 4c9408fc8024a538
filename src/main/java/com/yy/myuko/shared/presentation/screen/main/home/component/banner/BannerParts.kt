/*
 * Parts the banner styles share: the looping pager, a banner image with its logging and sampling,
 * the caption, badge and mask drawn over a banner, and the page size and semantics of the slider.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.ImageShimmerPolicy
import com.yy.myuko.core.ui.foundation.widgets.displaySizedImageRequest
import com.yy.myuko.core.ui.foundation.widgets.sampleArgbGrid
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag
import kotlin.math.roundToInt
import kotlin.time.Duration

/** Width over height of each banner image, recorded when the image first decodes. */
internal val BannerAspectRatios = BannerUrlCache<Float>()

/**
 * Page size of [aspectRatio] pages at most [maxHeight] tall: the full width while that fits,
 * narrower pages on wide screens.
 */
class AspectRatioPageSize(private val aspectRatio: Float, private val maxHeight: Dp) : PageSize {
    override fun Density.calculateMainAxisPageSize(availableSpace: Int, pageSpacing: Int): Int {
        if (!maxHeight.value.isFinite() || maxHeight <= 0.dp) return availableSpace
        return (maxHeight.toPx() * aspectRatio).roundToInt().coerceIn(1, availableSpace.coerceAtLeast(1))
    }
}

/** Semantics of one slider page: its caption as description, selected while it is the current page. */
fun bannerPageSemantics(page: Int, pagerState: PagerState, imageIndex: Int, caption: String?): Modifier =
    Modifier.semantics {
        if (imageIndex >= 0 && !caption.isNullOrBlank()) contentDescription = caption
        selected = page == pagerState.currentPage
    }

/** Bottom scrim with the banner's one-line title over a slider page. */
@Composable
fun BoxScope.BannerMask(title: String) {
    if (title.isBlank()) return
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.55f)))
            .padding(
                start = MyukoTheme.paddings.large,
                end = MyukoTheme.paddings.large,
                top = MyukoTheme.paddings.huge,
                bottom = MyukoTheme.paddings.medium,
            ),
        contentAlignment = Alignment.BottomStart,
    ) {
        SingleText(
            text = title,
            color = Color.White,
            style = bannerCaptionTitleStyle(MyukoTheme.typography, useWhiteText = true),
        )
    }
}

/**
 * Looping banner pager over [imageCount] banners: the virtual pages of [pagerState] map onto the
 * banners by index, [content] gets the banner index. Advances by itself every
 * [autoScrollDuration] when set.
 */
@Composable
fun BannerLoopPager(
    imageCount: Int,
    pagerState: PagerState,
    pageSize: PageSize,
    contentPadding: PaddingValues,
    pageSpacing: Dp,
    autoScrollDuration: Duration?,
    onPageClick: (Int) -> Unit,
    captions: (Int) -> String?,
    modifier: Modifier = Modifier,
    content: @Composable (page: Int) -> Unit,
) {
    val touchEpoch = remember { BannerTouchEpoch() }
    ResetPagerAfterBannersLoadEffect(pagerState, imageCount > 0, imageCount)
    PreventIntOverflowEffect(pagerState, imageCount)
    if (imageCount > 1) {
        AutoScrollPageEffect(autoScrollDuration, pagerState, imageCount, touchEpoch)
    }
    HorizontalPager(
        state = pagerState,
        modifier = modifier
            .bannerVisibility(touchEpoch)
            .bannerTouchEpoch(touchEpoch),
        contentPadding = contentPadding,
        pageSize = pageSize,
        pageSpacing = pageSpacing,
    ) { page ->
        if (imageCount <= 0) return@HorizontalPager
        val index = page.mod(imageCount)
        Box(
            modifier = bannerPageSemantics(page, pagerState, index, captions(index))
                .fillMaxSize()
                .clickable { onPageClick(index) },
            contentAlignment = Alignment.TopStart,
        ) {
            content(index)
        }
    }
}

/**
 * One banner image requested at [cardWidthPx] wide, cropped to its box. Load failures are logged
 * under [logStyle]; on success the image's aspect ratio is recorded, and for the immersive style
 * the colour under the header is sampled.
 */
@Composable
fun BannerStyleImage(
    imageUrl: String,
    cardWidthPx: Int,
    onClick: () -> Unit,
    logStyle: BannerImageLogStyle,
    pageIndex: Int,
    modifier: Modifier = Modifier.fillMaxSize(),
    bannerStable: Boolean = false,
    imageSlotKey: String? = null,
) {
    val context = LocalContext.current
    val model: Any = remember(imageUrl, cardWidthPx, context) {
        if (cardWidthPx > 0 && imageUrl.isNotBlank()) {
            displaySizedImageRequest(context, imageUrl, IntSize(cardWidthPx, cardWidthPx), ContentScale.Crop)
                ?: imageUrl
        } else {
            imageUrl
        }
    }
    val onError = rememberBannerImageErrorLogger(logStyle, pageIndex, imageUrl)
    val decodedLog = rememberBannerImageDecodedLogger(logStyle, pageIndex, imageUrl, IntSize(cardWidthPx, 0))
    val onSuccess = remember(imageUrl, logStyle, decodedLog) {
        { success: AsyncImagePainter.State.Success ->
            decodedLog(success)
            val image = success.result.image
            if (image.width > 0 && image.height > 0 && !BannerAspectRatios.contains(imageUrl)) {
                BannerAspectRatios.put(imageUrl, image.width.toFloat() / image.height)
            }
            if (logStyle == BannerImageLogStyle.Immersive && !BannerTopColors.contains(imageUrl)) {
                image.sampleArgbGrid(32, 32)
                    ?.let { bannerTopMeanArgb(it, 32, 32) }
                    ?.let { BannerTopColors.put(imageUrl, it) }
            }
        }
    }
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier.clickable(onClick = onClick),
        onSuccess = onSuccess,
        onError = onError,
        contentScale = ContentScale.Crop,
        shimmerPolicy = if (bannerStable) ImageShimmerPolicy.LimitedThenIntermittent else ImageShimmerPolicy.Continuous,
        logKey = imageSlotKey,
    )
}

/** The banner's corner badge: its tag's name on the banner's badge colour. */
@Composable
fun BannerBadge(banner: BannerUiModel, modifier: Modifier = Modifier) {
    val tag = banner.badgeTag ?: return
    if (tag.name.isBlank()) return
    val background = banner.badgeColor ?: when (tag) {
        is FilmBadgeTag.Member -> Color(0xFFE0A23B)
        is FilmBadgeTag.Generic -> MyukoTheme.colorScheme.brandColor
    }
    SingleText(
        tag.name,
        modifier
            .background(background, MyukoTheme.shapes.extraSmall)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color.White,
        style = MyukoTheme.typography.labelSmall,
    )
}

/** Title and, unless [compact], the subtitle of a banner, in white over its scrim. */
@Composable
fun BannerCaption(banner: BannerUiModel, compact: Boolean, modifier: Modifier = Modifier) {
    val typography = MyukoTheme.typography
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (banner.title.isNotBlank()) {
            SingleText(
                text = banner.title,
                color = Color.White,
                style = bannerCaptionTitleStyle(typography, useWhiteText = true),
            )
        }
        val subTitle = banner.subTitle
        if (!compact && !subTitle.isNullOrBlank()) {
            SingleText(
                text = subTitle,
                color = Color.White.copy(alpha = 0.8f),
                style = typography.bodySmall,
            )
        }
    }
}

/** Style of a banner's title; white text gets the theme's title style in white. */
fun bannerCaptionTitleStyle(typography: Typography, useWhiteText: Boolean): TextStyle {
    val base = typography.titleMedium.copy(fontWeight = FontWeight.Bold)
    return if (useWhiteText) base.copy(color = Color.White) else base
}

/** Room to keep free at the end of a caption for an indicator [indicatorWidth] wide; none without one. */
fun bannerCaptionEndReserve(indicatorWidth: Dp, gap: Dp): Dp =
    if (indicatorWidth > 0.dp) indicatorWidth + gap else 0.dp
