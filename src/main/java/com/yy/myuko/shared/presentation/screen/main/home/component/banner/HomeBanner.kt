/*
 * Renders the home screen's top banner as a looping pager. The banner shows a skeleton while a
 * category's banners are pending, nothing when the list is empty, and otherwise either a plain
 * slider or an immersive slider that sits below a header. HomeBanner hands everything to
 * BannerStyleContent with the current built-in style, and SliderBannerContent branches on
 * spec.overlayHeader. On the immersive path the banner's bottom edge, in root pixels, is reported
 * to the scaffold from LocalHomeImmersiveScaffold under the category id. That report is cleared to
 * null when there is nothing to show or when the content leaves composition. The backdrop and
 * header-colour effects read the same pager state that the slider scrolls.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.ImageShimmerPolicy
import com.yy.myuko.core.ui.foundation.widgets.bannerImageSlotKey
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeImmersiveScaffold
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

/**
 * 首页顶部横幅，样式取自 [BuiltinBannerStyles.current]。
 */
@Composable
fun HomeBanner(
    horizontalMargin: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)? = null,
    categoryContent: CategoryContentUiModel? = null,
    onClicked: (HomeUiEvent) -> Unit,
) {
    // BannerStyleContent gets every argument by position, so this order must match its parameter
    // list. The sixth slot is passed as null.
    BannerStyleContent(
        BuiltinBannerStyles.current,
        horizontalMargin,
        banners,
        indicator,
        categoryContent,
        null,
        onClicked,
    )
}

/** 无限循环的横幅轮播。 */
@Composable
fun HomeBannerSlider(
    frame: BannerFrameSpec.Slider,
    horizontalMargin: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)?,
    onClicked: (HomeUiEvent) -> Unit,
    state: PagerState = rememberPagerState(
        initialPage = centeredBannerPage(banners.size),
        pageCount = { Int.MAX_VALUE },
    ),
) {
    // The default state has Int.MAX_VALUE pages and starts at centeredBannerPage(banners.size), so
    // there are pages on both sides of the start. The overlay path passes its own state instead.
    // The title lookup uses getOrNull and yields null for an out-of-range index. The click lambda
    // only guards against an empty list, and the mask and key lambdas index banners directly.
    BannerImageSlider(
        Modifier
            .fillMaxWidth()
            .padding(top = MyukoTheme.paddings.extraSmall),
        horizontalMargin,
        banners.map { it.imageUrl },
        state,
        homeBannerAutoScrollDuration(),
        { page ->
            if (banners.isNotEmpty()) onClicked(HomeUiEvent.BannerClicked(banners[page]))
        },
        { page ->
            BannerMask(banners[page].title)
        },
        { page, pageCount ->
            if (indicator != null) {
                // Draws the indicator over the slide's bottom-end corner. `indicator` receives the page
                // and page count from the slider.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = MyukoTheme.paddings.large, end = MyukoTheme.paddings.huge),
                ) {
                    indicator(page, pageCount)
                }
            }
        },
        ImageShimmerPolicy.LimitedThenIntermittent,
        { index -> banners.getOrNull(index)?.title },
        { index -> bannerImageSlotKey(banners[index].id) },
        frame.aspectRatio,
        frame.maxHeightFraction,
    )
}

/**
 * Chooses what a slider frame shows. Overlay-header styles go to the immersive variant. Otherwise,
 * pending category banners show an image-less skeleton slider, an empty list draws nothing, and
 * any other list shows the looping slider.
 */
@Composable
internal fun SliderBannerContent(
    spec: BannerStyleSpec,
    frame: BannerFrameSpec.Slider,
    horizontalMargin: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)?,
    categoryContent: CategoryContentUiModel?,
    onClicked: (HomeUiEvent) -> Unit,
) {
    if (spec.overlayHeader) {
        SliderOverlayBannerContent(
            spec = spec,
            frame = frame,
            horizontalMargin = horizontalMargin,
            banners = banners,
            indicator = indicator,
            categoryContent = categoryContent,
            onClicked = onClicked,
        )
        // Returning here keeps the non-overlay branches below from also drawing a second banner.
        return
    }

    when {
        // Pending is checked before emptiness. A category that is still loading, and so has an
        // empty list, shows the skeleton rather than nothing.
        categoryContent?.bannersPending == true ->
            BannerImageSlider(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = MyukoTheme.paddings.extraSmall),
                horizontalMargin,
                images = emptyList(),
                pageAspectRatio = frame.aspectRatio,
                smallViewportHeightFraction = frame.maxHeightFraction,
                showSkeleton = true,
            )
        banners.isEmpty() -> Unit
        else -> HomeBannerSlider(frame, horizontalMargin, banners, indicator, onClicked)
    }
}

/** 沉浸式轮播：顶部留出头部高度，并向沉浸式脚手架上报横幅底部位置。 */
@Composable
private fun SliderOverlayBannerContent(
    spec: BannerStyleSpec,
    frame: BannerFrameSpec.Slider,
    horizontalMargin: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)?,
    categoryContent: CategoryContentUiModel?,
    onClicked: (HomeUiEvent) -> Unit,
) {
    // When no scaffold is provided, immersive is null: reporting is skipped and the header spacer
    // falls back to 0.dp.
    val immersive = LocalHomeImmersiveScaffold.current
    val categoryId = categoryContent?.categoryId
    val columnHeaderHeight = immersive?.headerHeight ?: 0.dp

    // Pending and empty share this branch. Both still reserve the header height, and only pending
    // adds the skeleton.
    if (categoryContent?.bannersPending == true || banners.isEmpty()) {
        if (immersive != null && categoryId != null) {
            // 无横幅可显示时上报空的底部位置
            SideEffect { immersive.reportBanner(categoryId, null) }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The spacer keeps this column's content below the overlaid header even when there is
            // no banner.
            Spacer(Modifier.fillMaxWidth().height(columnHeaderHeight))
            if (categoryContent?.bannersPending == true) {
                BannerImageSlider(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = MyukoTheme.paddings.extraSmall),
                    horizontalMargin,
                    images = emptyList(),
                    pageAspectRatio = frame.aspectRatio,
                    smallViewportHeightFraction = frame.maxHeightFraction,
                    showSkeleton = true,
                )
            }
        }
        return
    }

    // Remembered with banners as the key, so the URL list is rebuilt only when the banner list
    // changes.
    val imageUrls = remember(banners) { banners.map { it.imageUrl } }
    // The pager state is created here, not by HomeBannerSlider's default, so the slider,
    // KeepCurrentBannerEffect and the backdrop effects all read one state.
    val pageState = rememberPagerState(
        initialPage = centeredBannerPage(imageUrls.size),
        pageCount = { Int.MAX_VALUE },
    )
    // The id list is rebuilt only when banners changes, and it is the key handed to
    // KeepCurrentBannerEffect along with the pager.
    val bannerKey = remember(banners) { banners.map { it.id } }
    KeepCurrentBannerEffect(pageState, bannerKey)

    if (immersive != null && categoryId != null) {
        // Clears this category's reported bottom when the content leaves composition, or when
        // immersive or categoryId change.
        DisposableEffect(immersive, categoryId) {
            onDispose { immersive.reportBanner(categoryId, null) }
        }
    }

    // Dominant colours are sampled only when the backdrop style has a fill.
    if (spec.backdrop.fill != BannerBackdropFill.None) {
        BannerDominantColorSamplingEffect(imageUrls)
    }

    // Bundles the scaffold, category, style and backdrop content into one report. Its position is
    // fed from onGloballyPositioned below.
    val bannerOverlayReport = rememberBannerOverlayReport(
        immersive,
        categoryId,
        spec,
        rememberBannerBackdropContent(spec.backdrop, imageUrls, pageState),
    )
    // Header backdrop colours come from bannerHeaderBackdropArgbFor under spec.backdrop, looked up
    // by a string key, with the pager and URLs supplied alongside.
    ReportHeaderBackdropEffect(
        bannerOverlayReport,
        pageState,
        imageUrls,
        { key: String -> bannerHeaderBackdropArgbFor(spec.backdrop, key) },
    )
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    // 上报横幅底部在根布局中的位置
                    if (immersive != null && categoryId != null) {
                        // For example, a column whose top is at y = 120 px in root and whose
                        // height is 600 px reports a bottom of 720 px. The height includes the
                        // header spacer.
                        val bannerBottom =
                            coordinates.positionInRoot().y + coordinates.size.height.toFloat()
                        immersive.reportBanner(categoryId, bannerBottom)
                    }
                    // updatePosition runs on every layout pass with a 0f offset, even when
                    // immersive reporting is skipped.
                    bannerOverlayReport.updatePosition(coordinates, 0f)
                },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The spacer sits inside the measured column, so the reported bottom accounts for the
        // header height.
        Spacer(Modifier.fillMaxWidth().height(columnHeaderHeight))
        // Passes the shared pageState so the slider scrolls the same pager that the effects above
        // observe.
        HomeBannerSlider(
            frame = frame,
            horizontalMargin = horizontalMargin,
            banners = banners,
            indicator = indicator,
            onClicked = onClicked,
            state = pageState,
        )
    }
}
