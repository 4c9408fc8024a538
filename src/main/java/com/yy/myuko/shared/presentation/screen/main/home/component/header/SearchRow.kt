/*
 * Builds the home screen's search header row: a clickable search entry on the left and an optional
 * trailing slot on the right. Colors come from one of three sources, in this order: live banner
 * colors read while drawing, static banner header colors, or the caller's arguments and the theme.
 * SearchRow passes the search box's content color down through LocalBannerSearchContentColor, and
 * HomeSearchIcon reads that value when it draws statically. A click navigates with a container
 * transform token when one exists, and otherwise sends HomeUiEvent.SearchClicked to the caller.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.animate.ContainerTransformRole
import com.yy.myuko.core.ui.foundation.animate.sharedContainerTransform
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.rememberContainerTransformToken
import com.yy.myuko.shared.presentation.navigation.SearchRouter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Search
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeTemplateParams
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderText
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerSearchBoxColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.DrawPhaseTintPainter
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderLiveColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerSearchContentColor
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.sanitizeBannerColor
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.sanitizeBannerInt
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.searchBox

/**
 * Half-transparent white. SearchRow uses it as its default backgroundColor and also passes it as
 * the second argument when sanitizing the background.
 */
private val SearchRowDefaultBgColor = Color.White.copy(alpha = 0.5f)

/** Prebuilt [AppIcons.Search] — the leading glyph for the search entry row.*/
@Composable
fun HomeSearchIcon() = HomeSearchIconOf(AppIcons.Search)

/** 有实时配色时在绘制阶段着色；否则用搜索框内容色或主题色静态着色。 */
@Composable
private fun HomeSearchIconOf(vector: ImageVector) {
    // When live colors are present, the icon is drawn through a tint painter instead of a fixed
    // tint color.
    val liveColors = LocalBannerHeaderLiveColors.current
    if (liveColors != null) {
        val painter = rememberVectorPainter(vector)
        // Keyed on both the painter and liveColors, so a new tint painter is built only when one
        // of them changes. The tint is handed over as a function reference, not as a color value.
        val tinted = remember(painter, liveColors) {
            DrawPhaseTintPainter(painter, liveColors::searchContent)
        }
        // Color.Unspecified stops Icon from applying its own tint on top of the painter's tint.
        Icon(tinted, "Search", tint = Color.Unspecified)
    } else {
        // Uses the content color that SearchRow provides around its icon slot. Outside that
        // provider, or when it is null, it falls back to the theme's average text and icon color.
        Icon(vector, "Search", tint = LocalBannerSearchContentColor.current ?: MyukoTheme.colorScheme.textAndIconColorAverage)
    }
}

/**
 * 首页搜索区：搜索入口条 + 右侧尾区 [tailer]。
 *
 * [tab] 不为空且命中 [tabs]（或 [tabs] 为空）时才用 [AnimatedVisibility] 展开尾区。
 * 有头部配色时，搜索框填充与文字色由它推导，否则回落 [backgroundColor] 与主题色。
 */
@Composable
fun SearchRow(
    icon: @Composable () -> Unit,
    backgroundColor: Color = SearchRowDefaultBgColor,
    color: Color? = Color.Transparent,
    radius: Int = 0,
    placeholder: String = "点击搜索",
    tabs: List<String> = emptyList(),
    tab: String? = null,
    tailer: @Composable () -> Unit,
    onClick: (HomeUiEvent) -> Unit,
) {
    val spacing = MyukoTheme.paddings
    // 有共享容器令牌时点击直接导航到搜索页并挂上容器变换；否则回落 [onClick] 事件。
    val searchSourceToken = rememberContainerTransformToken("home-search-bar")
    // The navigator is read only when a token exists, so both values are non-null together or both
    // are null.
    val searchMotionNav = if (searchSourceToken != null) LocalNavigator.current else null
    val searchMotionModifier =
        if (searchSourceToken != null) Modifier.sharedContainerTransform(searchSourceToken, ContainerTransformRole.Source) else Modifier
    val onSearchClick: () -> Unit = onSearchClick@{
        // SearchRouter carries the same token that the Source modifier below is given.
        if (searchMotionNav != null && searchSourceToken != null) searchMotionNav.navigate(SearchRouter(searchSourceToken)) else onClick(HomeUiEvent.SearchClicked)
    }
    val homeParams = LocalHomeTemplateParams.current
    val paletteBg = sanitizeBannerColor(backgroundColor, SearchRowDefaultBgColor)
    // 未提供颜色时回落主题品牌色。
    val brand = color?.let { sanitizeBannerColor(it, Color.Transparent) } ?: MyukoTheme.colorScheme.brandColor
    // Despite its name, this value becomes the border width in the border modifier below. The
    // corner shape always comes from the theme.
    val radiusDp = sanitizeBannerInt(radius, 4).dp

    // 有头部配色 → 用它推导搜索框填充 + 文字色；无 → 回落 backgroundColor。
    val bannerColors = LocalBannerHeaderColors.current
    // searchBox runs again only when bannerColors or paletteBg changes. The result is null when no
    // header colors are provided.
    val searchBoxColors: BannerSearchBoxColors? = remember(bannerColors, paletteBg) {
        bannerColors?.let { searchBox(it, paletteBg) }
    }
    // bg matters only on the static path; with live colors the fill is drawn in drawBehind
    // instead.
    val bg = searchBoxColors?.background ?: paletteBg
    val searchContentFallback = MyukoTheme.colorScheme.textAndIconColorAverage

    // 有实时配色时，搜索框底色与文字色在绘制阶段读取。
    val liveColors = LocalBannerHeaderLiveColors.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = spacing.medium, bottom = spacing.small)
            .padding(horizontal = spacing.huge),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 不显示搜索入口时，用占位把右侧尾区推到最右。
        if (!homeParams.showSearchEntry) {
            // A weighted spacer takes the search entry's place, so the tail still ends up at the
            // far right.
            Spacer(Modifier.weight(1f))
        } else {
            // Modifier order matters here. Clipping comes before the fill so the fill takes the
            // rounded shape. The click is added after the border so its indication stays inside
            // the clip. Padding comes last so it shrinks the content area but not the area that
            // accepts clicks.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(searchMotionModifier)
                    .clip(MyukoTheme.shapes.mediumLarge)
                    .then(
                        if (liveColors != null) Modifier.drawBehind { drawRect(liveColors.searchBackground()) }
                        else Modifier.background(bg)
                    )
                    .border(radiusDp, brand, MyukoTheme.shapes.mediumLarge)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = onSearchClick,
                    )
                    .padding(horizontal = spacing.large, vertical = spacing.small),
                horizontalArrangement = Arrangement.spacedBy(spacing.mediumLarge),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 16dp box keeps the row height the same whatever the icon slot draws.
                Box(
                    modifier = Modifier.size(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // 把搜索框前景色作为内容色注入给图标。
                    CompositionLocalProvider(
                        LocalBannerSearchContentColor provides searchBoxColors?.content,
                    ) {
                        // HomeSearchIcon reads the provided content color only on its static path,
                        // which is when no live colors are present.
                        icon()
                    }
                }
                // With letter spacing at zero and a fixed 20sp line height, the one-line
                // placeholder lines up with the 16dp icon box.
                val searchStyle = MyukoTheme.typography.bodySmall.copy(letterSpacing = 0.sp, lineHeight = 20.sp)
                if (liveColors != null) {
                    // The color and shadow are passed as function references, so they follow the
                    // live palette without fixed values.
                    BannerHeaderText(
                        text = placeholder,
                        style = searchStyle,
                        color = liveColors::searchContent,
                        shadow = liveColors::textShadow,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // softWrap = false together with maxLines = 1 keeps long placeholders on a
                    // single ellipsized line.
                    Text(
                        text = placeholder,
                        color = searchBoxColors?.content ?: searchContentFallback,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = searchStyle,
                    )
                }
            }
        }
        // [tab] 命中 [tabs]（或 [tabs] 为空）时展开右侧尾区。
        val tailerVisible = tab != null && (tabs.isEmpty() || tabs.contains(tab))
        // Examples: tab "a" with tabs ["a","b"] shows the tail; tab "c" with the same tabs hides
        // it; any non-null tab with empty tabs shows it; a null tab always hides it.
        AnimatedVisibility(visible = tailerVisible) {
            // animateContentSize smooths size changes of the tail's own content after it has
            // appeared. The start padding is inside the animated box, so it appears and disappears
            // together with the tail.
            Box(
                modifier = Modifier
                    .animateContentSize()
                    .padding(start = spacing.huge),
                contentAlignment = Alignment.TopStart,
            ) { tailer() }
        }
    }
}
