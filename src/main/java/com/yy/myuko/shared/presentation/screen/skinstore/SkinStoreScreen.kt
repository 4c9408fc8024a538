package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.DotIndicator
import com.yy.myuko.shared.presentation.widget.SingleText

/** 商城顶部 tab 标题 */
private val SkinStoreTabTitles = listOf("推荐", "主题", "字体", "会员专区")

private val LightMockupPalette = MockupPalette(
    pageBg = Color(0xFFEDF0F5),
    cardBg = Color(0xFFFFFFFF),
    textPrimary = Color(0xFFDCE3EE),
    textSecondary = Color(0xFFC7D0DD),
    inputBg = Color(0xFFD3DBE7),
    brandAccent = Color(0xFF3B7BF6),
)

private val DarkMockupPalette = MockupPalette(
    pageBg = Color(0xFF1B1C21),
    cardBg = Color(0xFF2E313A),
    textPrimary = Color(0xFF3B3F4A),
    textSecondary = Color(0xFF4C515D),
    inputBg = Color(0xFF343842),
    brandAccent = Color(0xFF5B8DEF),
)

// ─────────── Banner 轮播 ───────────

/**
 * 顶部 banner 轮播；多于一张时在下方显示圆点指示器。
 */
@Composable
private fun BannerCarousel(
    list: List<ThemeEntry>,
    currentId: String,
    currentIsDark: Boolean,
    onPick: (String) -> Unit,
) {
    // An empty list renders nothing at all, with no pager and no dots. Returning before
    // rememberPagerState is allowed because the pager state is only needed when there are pages.
    if (list.isEmpty()) return
    // The page count is passed as a lambda, so the pager reads list.size when it needs it and
    // follows a list that changes size while the remembered state keeps its page.
    val pagerState = rememberPagerState(pageCount = { list.size })
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(168.dp),
            contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),  // 两边露出，预览下一张的边缘
            pageSpacing = MyukoTheme.paddings.medium,
        ) { page ->
            val theme = list[page]
            // clip comes before clickable, so the click ripple stays inside the rounded card
            // shape.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(MyukoTheme.shapes.mediumLarge)
                    .clickable { onPick(theme.id) },
                contentAlignment = Alignment.TopStart,
            ) {
                // Children stack in order: the thumbnail, then the darkening gradient, then the
                // text. Reordering them would hide the text or the gradient.
                SkinPreviewThumb(
                    coverUrl = theme.coverUrl,
                    isDark = theme.isDark,
                    accent = theme.accent,
                    themeName = theme.name,
                    modifier = Modifier.fillMaxSize(),
                )
                // 底部渐变暗带，让 overlay 文字落在风景/纯色图上都不糊
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.55f),
                                ),
                            ),
                        ),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(MyukoTheme.paddings.large),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                ) {
                    // The label reads "使用中" only when isEntryActive holds for this entry.
                    // Otherwise it reads "精选推荐".
                    SingleText(
                        text = if (isEntryActive(theme, currentId, currentIsDark)) "使用中" else "精选推荐",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MyukoTheme.typography.labelLarge,
                    )
                    // Long names are cut with an ellipsis so the title keeps to one line on the
                    // fixed 168dp banner.
                    SingleText(
                        text = theme.name,
                        color = Color.White,
                        style = MyukoTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // A single banner gets no spacer and no dots, and an empty list never gets here.
        if (list.size > 1) {
            Spacer(Modifier.height(MyukoTheme.paddings.medium))
            // The selected dot follows pagerState.currentPage, so it moves as the pager settles on
            // a page.
            DotIndicator(
                pageCount = list.size,
                currentPage = pagerState.currentPage,
                selectedColor = MyukoTheme.colorScheme.brandColor,
                unselectedColor = MyukoTheme.colorScheme.textAndIconColorAverage.copy(alpha = 0.30f),
                dotSize = 6.dp,
                spacing = 6.dp,
            )
        }
    }
}

/**
 * Built-in theme ids count as active on an id match alone, whatever the dark flag is. Any other
 * entry must also match currentIsDark, so the light and dark variants of one id are never both
 * marked as in use.
 */
private fun isEntryActive(
    entry: ThemeEntry,
    currentId: String,
    currentIsDark: Boolean,
): Boolean = if (entry.id in BuiltinThemeIds) {
    entry.id == currentId
} else {
    entry.id == currentId && entry.isDark == currentIsDark
}

/**
 * 内置主题卡片；选中时以品牌色描边。
 */
@Composable
private fun BuiltInThemeCard(
    name: String,
    toggleEnabled: Boolean,
    selected: Boolean,
    toggled: Boolean,
    onPick: () -> Unit,
    onToggle: () -> Unit,
) {
    // The border is only added when the card is selected. It uses the same shape as the Surface,
    // so the outline follows the card's corners.
    val modifier = if (selected) {
        Modifier.border(2.dp, MyukoTheme.colorScheme.brandColor, MyukoTheme.shapes.mediumSmall)
    } else {
        Modifier
    }
    Surface(
        modifier = modifier,
        shape = MyukoTheme.shapes.mediumSmall,
        color = MyukoTheme.colorScheme.bgColorContainer,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the name picks the theme. The Switch sits outside this clickable area, so
            // toggling it never fires onPick.
            SingleText(
                text = name,
                modifier = Modifier.weight(1f).clickable(onClick = onPick),
                fontWeight = if (selected) FontWeight.Bold else null,
                style = MyukoTheme.typography.titleMedium,
            )
            // The new checked value is dropped, so onToggle must flip the state itself. When
            // toggleEnabled is false, the switch shows its state but ignores taps.
            Switch(
                checked = toggled,
                onCheckedChange = { onToggle() },
                enabled = toggleEnabled,
            )
        }
    }
}

/**
 * 可折叠的分类区块：标题栏 + 皮肤选择列表。
 */
@Composable
private fun PalmCenterTabSection(
    category: ThemeCategory,
    collapsed: Boolean,
    onToggleCollapse: () -> Unit,
    currentId: String,
    currentIsDark: Boolean,
    previewingId: String?,
    pageFont: AppFontFamily,
    earCareActive: Boolean,
    onToggleEarCare: () -> Unit,
    sleepCareActive: Boolean,
    onToggleSleepCare: () -> Unit,
    onPick: (String) -> Unit,
    spotlightSkinCount: Int?,
    onOpenSpotlightSettings: () -> Unit,
) {
    val sectionColors = rememberPalmCenterSectionColors()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = sectionColors.background,
        border = BorderStroke(0.5.dp, sectionColors.border.copy(alpha = 0.45f)),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(Paddings.medium)) {
            // The header stays visible while the section is collapsed, so the collapse toggle can
            // always be reached.
            PalmCenterCollapsibleSectionHeader(
                category = category,
                collapsed = collapsed,
                onToggleCollapse = onToggleCollapse,
                onOpenCreator = { /* no-op */ },
                earCareActive = earCareActive,
                onToggleEarCare = onToggleEarCare,
                sleepCareActive = sleepCareActive,
                onToggleSleepCare = onToggleSleepCare,
                spotlightSkinCount = spotlightSkinCount,
                onOpenSpotlightSettings = onOpenSpotlightSettings,
            )
            // 折叠/展开动画 180ms
            AnimatedVisibility(
                visible = !collapsed,
                enter = fadeIn(tween(180)) + expandVertically(tween(180)),
                exit = fadeOut(tween(180)) + shrinkVertically(tween(180)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // When collapsed, the selector leaves the composition once the 180ms exit
                // animation ends. Its state is not kept across collapses.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Spacer(modifier = Modifier.height(Paddings.small))
                    PalmCenterSkinSelector(
                        thumbs = category.thumbnails,
                        currentId = currentId,
                        currentIsDark = currentIsDark,
                        previewingId = previewingId,
                        categoryId = category.id,
                        pageFont = pageFont,
                        onPick = onPick,
                        containerColor = sectionColors.divider.copy(alpha = 0f),
                    )
                }
            }
        }
    }
}
