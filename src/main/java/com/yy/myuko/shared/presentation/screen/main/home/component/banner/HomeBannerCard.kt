/*
 * Renders the home screen's card-style banner carousel and keeps the immersive header scaffold
 * informed about it. CardBannerContent picks the path: while banners are pending or absent it
 * shows a header-height spacer, plus a skeleton slider when pending, and reports no banner
 * position; otherwise it hands off to HomeBannerTencentContent. That composable runs a pager with
 * a practically endless page count, sizes the centered card from the current banner's image aspect
 * ratio and animates that size, and draws each page as a clipped image with scrim, badge and
 * caption. It reports the banner's bottom edge and backdrop colours to the scaffold when one is
 * present, and resets that report to null on disposal.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.positionInRoot
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.bannerImageSlotKey
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeImmersiveScaffoldState
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeImmersiveScaffold
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlin.ranges.coerceAtLeast

/** 卡片风格轮播内容；加载中或无数据时只留出顶部间距与占位轮播。 */
@Composable
fun CardBannerContent(
    spec: BannerStyleSpec,
    frame: BannerFrameSpec.Card,
    height: Dp,
    banners: List<BannerUiModel>,
    indicators: @Composable ((currentPage: Int, pageCount: Int) -> Unit)?,
    content: CategoryContentUiModel?,
    onClicked: (HomeUiEvent) -> Unit,
) {
    // A null scaffold means no reporting at all, and the header spacer falls back to 0.dp.
    val immersive = LocalHomeImmersiveScaffold.current
    val key = content?.categoryId
    val headerHeight = immersive?.headerHeight ?: 0.dp
    // A null content counts as not pending, so only an explicit flag on a present content shows
    // the skeleton.
    val bannersPending = content?.bannersPending == true

    // With banners pending, the spacer and a skeleton slider are shown. With no banners and
    // nothing pending, only the spacer is shown.
    if (bannersPending || banners.isEmpty()) {
        if (immersive != null && key != null) {
            // SideEffect runs after each successful composition of this branch, so the scaffold
            // keeps seeing null for this category while there is no carousel to measure.
            SideEffect { immersive.reportBanner(key, null) }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reserves the immersive header's height so the placeholder starts below the header,
            // as the real card does through cardTop.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(headerHeight),
            )
            if (bannersPending) {
                BannerImageSlider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = MyukoTheme.paddings.extraSmall,
                        ),
                    height = height,
                    images = emptyList(),
                    showSkeleton = true,
                )
            }
        }
        // The early return keeps the carousel path below from indexing into an empty banners list.
        return
    }

    HomeBannerTencentContent(
        spec = spec,
        card = frame,
        immersive = immersive,
        categoryId = key,
        headerHeight = headerHeight,
        height = height,
        banners = banners,
        indicators = indicators,
        onBannerClick = { banner ->
            onClicked(HomeUiEvent.BannerClicked(banner))
        },
    )
}

/** 卡片风格轮播图区块。 */
@Composable
fun HomeBannerCard(
    height: Dp,
    banners: List<BannerUiModel>,
    indicators: @Composable ((currentPage: Int, pageCount: Int) -> Unit)? = null,
    content: CategoryContentUiModel? = null,
    onClicked: (HomeUiEvent) -> Unit,
) {
    // Delegates to BannerStyleContent with the built-in card style and the caller's arguments
    // passed through in order.
    BannerStyleContent(
        BuiltinBannerStyles.card,
        height,
        banners,
        indicators,
        content,
        null,
        onClicked,
    )
}

/** 居中卡片轮播：背景、顶部位置上报与指示器。 */
@Composable
private fun HomeBannerTencentContent(
    spec: BannerStyleSpec,
    card: BannerFrameSpec.Card,
    immersive: HomeImmersiveScaffoldState?,
    categoryId: String?,
    headerHeight: Dp,
    height: Dp,
    banners: List<BannerUiModel>,
    indicators: @Composable ((currentPage: Int, pageCount: Int) -> Unit)?,
    onBannerClick: (BannerUiModel) -> Unit,
) {
    val pageCount = banners.size
    val startPage = centeredBannerPage(pageCount)
    // The pager claims Int.MAX_VALUE pages whatever the banner count, so swiping never hits an
    // end. Real banners are found through actualBannerIndex, and the start page is derived from
    // the real count by centeredBannerPage.
    val pagerState = rememberPagerState(
        initialPage = startPage,
        pageCount = { Int.MAX_VALUE },
    )
    // The ids are recomputed only when the banners list changes, giving KeepCurrentBannerEffect a
    // stable list to compare.
    val bannerIds = remember(banners) { banners.map { it.id } }
    KeepCurrentBannerEffect(pagerState = pagerState, bannerIds = bannerIds)
    val pageSpacing = MyukoTheme.paddings.huge
    val pillPadding = MyukoTheme.paddings.large
    val marginBottom = MyukoTheme.paddings.small
    val density = LocalDensity.current
    // Starts at 0.dp and is filled in by the indicator box's onSizeChanged below. The caption's
    // end padding grows by that width so caption and indicators can share the card's bottom edge.
    val captionColumnWidth = remember { mutableStateOf(0.dp) }

    if (immersive != null && categoryId != null) {
        // Keyed on scaffold and category, so switching category or leaving composition clears the
        // previous category's banner report.
        DisposableEffect(immersive, categoryId) {
            onDispose { immersive.reportBanner(categoryId, null) }
        }
    }

    // The same URL list drives the backdrop images and the per-page header colour reporting.
    val bannerUrls = remember(banners) { banners.map { it.imageUrl } }
    val backdropImages = rememberBannerBackdropContent(spec.backdrop, bannerUrls, pagerState)
    val headerReporter = rememberBannerOverlayReport(
        immersive = immersive,
        categoryId = categoryId,
        spec = spec,
        backdrop = backdropImages,
    )
    // Remembered per spec so ReportHeaderBackdropEffect receives the same function instance across
    // recompositions.
    val headerBackdropArgbFor = remember(spec) {
        { url: String -> bannerHeaderBackdropArgbFor(spec.backdrop, url) }
    }
    ReportHeaderBackdropEffect(
        updater = headerReporter,
        pagerState = pagerState,
        bannerUrls = bannerUrls,
        argbFor = headerBackdropArgbFor,
    )

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("home-banner-card"),
    ) {
        // The banner under the current page decides the card's aspect ratio, so the card reshapes
        // as the user pages. The two animateDpAsState values below smooth that change.
        val previewBanner = banners[actualBannerIndex(pagerState, pageCount)]
        val cardSize = tencentBannerCardSize(
            maxWidth,
            height,
            pageSpacing,
            BannerAspectRatios.get(previewBanner.imageUrl),
            card.maxHeightFraction,
        )
        val animatedCardWidth by animateDpAsState(
            targetValue = cardSize.width,
            label = "tencentCardWidth",
        )
        val animatedCardHeight by animateDpAsState(
            targetValue = cardSize.height,
            label = "tencentCardHeight",
        )
        // Centers one card with equal side gaps. For example, maxWidth 360dp and a 300dp card give
        // 30dp padding and 30dp spacing, so the next card starts at 30+300+30 = 360dp, right at
        // the edge. The value is clamped to 0 if the card is wider than the container.
        val effectivePageSpacing = ((maxWidth - animatedCardWidth) / 2).coerceAtLeast(0.dp)
        // The animated width in whole pixels, passed to each image for sizing.
        val cardWidthPx = with(density) { animatedCardWidth.roundToPx() }
        val captionEndPadding = pillPadding +
            bannerCaptionEndReserve(
                captionColumnWidth.value,
                MyukoTheme.paddings.medium,
            )
        val cardTop = tencentCardTop(headerHeight, marginBottom)
        // The outer box spans from the root of this block through the card plus
        // TencentBackdropBottomExtend, leaving room below the card for the backdrop.
        val outerHeight = animatedCardHeight + cardTop + TencentBackdropBottomExtend
        // The card's bottom edge measured from the outer box's top, in pixels, for the header
        // reporter.
        val cardPositionPx = with(density) { (animatedCardHeight + cardTop).toPx() }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(outerHeight)
                .onGloballyPositioned { coords ->
                    if (immersive != null && categoryId != null) {
                        // Reports the outer box's bottom in root coordinates (top y plus height),
                        // which includes the bottom extension rather than just the card.
                        immersive.reportBanner(categoryId, coords.positionInRoot().y + coords.size.height)
                    }
                    // Runs on every global reposition, including during the size animation and
                    // scrolling, so reported positions follow the card.
                    headerReporter.updatePosition(coords, cardPositionPx)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val autoScrollCadence = homeBannerAutoScrollDuration()
            // imageCount is the real count, and the page lambdas below receive an index used
            // directly on banners, so page, click and caption all address real entries.
            BannerLoopPager(
                imageCount = pageCount,
                pagerState = pagerState,
                pageSize = PageSize.Fixed(animatedCardWidth),
                contentPadding = PaddingValues(horizontal = effectivePageSpacing),
                pageSpacing = effectivePageSpacing,
                autoScrollDuration = autoScrollCadence,
                onPageClick = { index -> onBannerClick(banners[index]) },
                captions = { index -> banners[index].title },
                modifier = Modifier
                    .offset(y = cardTop)
                    .fillMaxWidth()
                    .height(animatedCardHeight),
            ) { page ->
                val banner = banners[page]
                // Clipping here rounds the image, scrim and overlays together with the theme
                // shape.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(MyukoTheme.shapes.mediumSmall),
                    contentAlignment = Alignment.TopStart,
                ) {
                    BannerStyleImage(
                        imageUrl = banner.imageUrl,
                        cardWidthPx = cardWidthPx,
                        onClick = { onBannerClick(banner) },
                        logStyle = BannerImageLogStyle.Card,
                        pageIndex = page,
                        bannerStable = true,
                        imageSlotKey = bannerImageSlotKey(banner.id),
                    )
                    // 底部遮罩：渐变画刷缓存在 drawWithCache 中。
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .drawWithCache {
                                // The brush is built inside the cache block and reused across
                                // draws until the size changes. The gradient stops are fractions
                                // of the box height.
                                val bottomScrimBrush = Brush.verticalGradient(*CardScrimStops)
                                onDrawBehind {
                                    drawRect(brush = bottomScrimBrush)
                                }
                            },
                    )
                    // The badge sits at the card's top-end corner, above the image and scrim.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BannerBadge(banner = banner)
                    }
                    // compact caption at bottom-start; its end padding includes the measured
                    // indicator width.
                    BannerCaption(
                        banner = banner,
                        compact = true,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(
                                start = pillPadding,
                                end = captionEndPadding,
                                bottom = pillPadding,
                            ),
                    )
                }
            }
            // Indicators appear only when a slot is given and there is more than one banner. With
            // one banner, captionColumnWidth stays at 0.dp.
            if (indicators != null && pageCount > 1) {
                // This overlay copies the card's offset and animated size and is top-centered,
                // matching the centered page, so indicators land on the card's bottom-end corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = cardTop)
                        .width(animatedCardWidth)
                        .height(animatedCardHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Its measured width becomes captionColumnWidth, so the caption padding
                    // updates one pass after the indicators are laid out.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = pillPadding, bottom = pillPadding + 4.dp)
                            .onSizeChanged { size ->
                                captionColumnWidth.value = with(density) { size.width.toDp() }
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The indicator receives the real banner index from the endless pager
                        // state, plus the real page count.
                        indicators(
                            actualBannerIndex(pagerState, pageCount),
                            pageCount,
                        )
                    }
                }
            }
        }
    }
}

/** 底部遮罩色标：0.55 处透明 → 1 处 55% 不透明黑。 */
private val CardScrimStops: Array<Pair<Float, Color>> = arrayOf(
    0.55f to Color.Transparent,
    1f to Color.Black.copy(alpha = 0.55f),
)

/**
 * Extra height below the card, counted in the outer box height and therefore in the bottom edge
 * reported to the scaffold.
 */
private val TencentBackdropBottomExtend = 24.dp
