/*
 * Renders the skin store screen, where users browse built-in and remote skins and can preview,
 * apply or buy them, with a confirmation step when applying a skin switches between light and dark
 * mode. SkinStoreScreen connects a SkinStoreViewModel's state and side effects to
 * SkinStoreScreenContent. SkinStoreScreenContent picks one of three bodies from state flags: a
 * mine-only benefit body, a benefit store body with tab contents passed in, or a local four-tab
 * layout (recommend, themes, fonts, VIP). The tab contents build lazy lists and grids of cards,
 * and these cards report user intents back as SkinStoreAction values through onAction instead of
 * changing state themselves. Previews are not images but a small drawn app mockup colored from a
 * palette, and loading shows shimmer skeleton cards driven by one infinite animation.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.presentation.app.SystemDarkProbe
import com.yy.myuko.shared.domain.setting.SettingRepository
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.core.ui.foundation.widgets.isSkeletonDark
import com.yy.myuko.core.ui.foundation.widgets.skeletonShimmerEasing
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitCatalog
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.ShopTree
import com.yy.myuko.shared.domain.benefit.VisibleShop
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.ic_vip_diamond
import com.yy.myuko.shared.icon_gift
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.DotIndicator
import com.yy.myuko.shared.presentation.widget.FixedTabRow
import com.yy.myuko.shared.presentation.widget.InButtonSpinner
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding
import org.jetbrains.compose.resources.painterResource
import org.koin.mp.KoinPlatform

/** 商城顶部 tab 标题 */
private val SkinStoreTabTitles = listOf("推荐", "主题", "字体", "会员专区")

/**
 * Colors for the light mockup preview. mockupPalette returns this set when the dark flag is false,
 * and swaps in a skin's own accent when one is given.
 */
private val LightMockupPalette = MockupPalette(
    bg = Color(0xFFEDF0F5),
    surface = Color(0xFFFFFFFF),
    capsule = Color(0xFFDCE3EE),
    outline = Color(0xFFC7D0DD),
    poster = Color(0xFFD3DBE7),
    accent = Color(0xFF3B7BF6),
)

/**
 * Dark counterpart with the same six slots, chosen by mockupPalette when the dark flag is true.
 */
private val DarkMockupPalette = MockupPalette(
    bg = Color(0xFF1B1C21),
    surface = Color(0xFF2E313A),
    capsule = Color(0xFF3B3F4A),
    outline = Color(0xFF4C515D),
    poster = Color(0xFF343842),
    accent = Color(0xFF5B8DEF),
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
    // Returns before any pager state is remembered, so an empty list renders nothing at all, not
    // even an empty pager or a dot row.
    if (list.isEmpty()) return
    // The page count is read through a lambda, so the pager follows changes in list size without
    // recreating the state. currentPage from this state also drives the dot indicator below.
    val pagerState = rememberPagerState(pageCount = { list.size })
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(168.dp),
            contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),  // 两边露出，预览下一张的边缘
            pageSpacing = MyukoTheme.paddings.medium,
        ) { page ->
            val theme = list[page]
            // Each page is a clickable card that reports its theme id. clip comes before
            // clickable, so the touch ripple follows the rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(MyukoTheme.shapes.mediumLarge)
                    .clickable { onPick(theme.id) },
                contentAlignment = Alignment.TopStart,
            ) {
                // The layers stack in order: mockup preview, then a transparent-to-black vertical
                // gradient, then the text column aligned bottom start. The text therefore sits
                // over the darkest part of the gradient.
                SkinPreviewThumb(
                    coverUrl = theme.coverUrl,
                    isDarkMode = theme.isDark,
                    primaryColor = theme.accent,
                    skinName = theme.name,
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
                    // The label comes from isEntryActive. With currentId "builtin-light", the
                    // built-in light page reads 使用中 whatever currentIsDark is, while a remote page
                    // needs both its id and its dark flag to match.
                    SingleText(
                        text = if (isEntryActive(theme, currentId, currentIsDark)) "使用中" else "精选推荐",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MyukoTheme.typography.labelLarge,
                    )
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
        // Dots appear only for two or more pages. A single banner shows the pager alone, with no
        // spacer under it.
        if (list.size > 1) {
            Spacer(Modifier.height(MyukoTheme.paddings.medium))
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
 * Decides whether an entry is the one in use. Built-in ids (each with one fixed dark flag, see
 * builtInEntries) match by id alone. Other entries must also match currentIsDark. Example: a
 * remote entry "s1" with isDark true, checked against currentId "s1" and currentIsDark false,
 * gives false.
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
 * Card for one of the two built-in themes. The preview area and the button have separate handlers:
 * onClick opens details and onButtonClick applies. When isCurrent is true the button becomes a 使用中
 * outline whose click does nothing; otherwise 应用 is disabled while isUnavailable is true.
 */
@Composable
private fun BuiltInThemeCard(
    name: String,
    onClick: () -> Unit,
    isCurrent: Boolean,
    isUnavailable: Boolean,
    onButtonClick: () -> Unit,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier.padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.medium)
                .semantics { contentDescription = "查看${name}详情" }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Built-ins pass a null accent, so the mockup keeps the default accent of the palette
            // for its mode.
            MiniAppMockup(isDark, null, Modifier.fillMaxSize())
            if (isCurrent) {
                CheckBadge(
                    modifier = Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small),
                )
            }
        }
        SingleText(
            text = name,
            style = MyukoTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.Top
        ) {
            SkinModeTag(if (isDark) "深色" else "浅色")
            LabelTag(
                "免费",
                containerColor = MyukoTheme.colorScheme.brandColorContainer,
                color = MyukoTheme.colorScheme.brandColor
            )
        }
        // Both buttons get a semantics description built from the theme name and the action. A
        // screen reader then announces which theme the button affects, not just the bare verb.
        if (isCurrent) {
            OutLineTextButton(
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = namedActionContentDescription(name, "使用中")
                },
                text = "使用中",
                onClick = {},
                shape = MyukoTheme.shapes.small,
                style = MyukoTheme.typography.bodySmall,
                contentPadding = smallButtonContentPadding,
            )
        } else {
            SmallButton(
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = namedActionContentDescription(name, "应用")
                },
                onClick = onButtonClick,
                enabled = !isUnavailable,
                shape = MyukoTheme.shapes.small,
                content = { SingleText(text = "应用") },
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
    // Section colors are taken from the current color scheme through a remembered holder. The
    // bordered surface keeps the header visible at all times, and only the skin row below
    // collapses.
    val sectionColors = rememberPalmCenterSectionColors()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = sectionColors.background,
        border = BorderStroke(0.5.dp, sectionColors.border.copy(alpha = 0.45f)),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium)) {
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
                // Once the exit animation ends, AnimatedVisibility removes this column, so the
                // selector is not composed while the section stays collapsed.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Spacer(modifier = Modifier.height(MyukoTheme.paddings.small))
                    // containerColor is the divider color at zero alpha. That draws as fully
                    // transparent, so the surface color shows behind the row.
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

/** 卡片右上角的"使用中"角标——对勾 + 品牌色圆底。视觉素材,屏幕阅读器不需要读这个孤立对勾。 */
@Composable
private fun CheckBadge(modifier: Modifier = Modifier) {
    // clearAndSetSemantics with an empty block also drops the semantics of the text child, so the
    // badge adds nothing to the accessibility tree.
    Box(
        modifier = modifier
            .clearAndSetSemantics { }
            .size(22.dp)
            .clip(CircleShape)
            .background(MyukoTheme.colorScheme.brandColor),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is converted from 12.dp. The check mark therefore keeps the same physical
        // size inside the fixed 22.dp circle when the user raises the system font scale.
        SingleText(
            text = "✓",
            color = MyukoTheme.colorScheme.textAndIconColorAnti,
            fontSize = with(LocalDensity.current) { 12.dp.toSp() },
            fontWeight = FontWeight.Bold,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}

/**
 * Shows the skin in use: a 120.dp wide 3:4 thumbnail that opens details, then the name, the mode
 * and unlock tags, and a fixed 使用中 button. The check badge is drawn without a condition, because
 * ThemesTabContent calls this only with state.currentSkin.
 */
@Composable
private fun CurrentSkinSection(config: SkinsConfig, onClick: () -> Unit) {
    Column {
        SectionTitle("当前正在使用", MyukoTheme.typography.bodySmall)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.medium)
                .padding(MyukoTheme.paddings.large),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(120.dp)
                    .aspectRatio(3f / 4f)
                    .semantics { contentDescription = "查看${config.skinsName}详情" }
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.TopStart,
            ) {
                SkinPreviewThumb(config, Modifier.fillMaxSize())
                CheckBadge(Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                SingleText(
                    text = config.skinsName,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.bodyLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the exact string "dark" counts as dark. Any other value, including a
                    // different casing, shows the light tag.
                    SkinModeTag(if (config.supportedDarkMode == "dark") "深色" else "浅色")
                    UnlockTag(config)
                }
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
                OutLineTextButton(
                    modifier = Modifier.fillMaxWidth(),
                    content = "使用中",
                    shape = MyukoTheme.shapes.small,
                    textStyle = MyukoTheme.typography.bodySmall,
                    contentPadding = smallButtonContentPadding,
                    onClick = {},
                )
            }
        }
    }
}

/**
 * Passes its arguments by position to FontStorePage. The legacy tab layout calls it with every
 * default, which means no selection callback and no purchase UI.
 */
@Composable
private fun FontTabContent(
    onSelect: ((String) -> Unit)? = null,
    ui: BenefitPurchaseUi? = null,
    badges: Map<String, BenefitBadge> = emptyMap(),
    purchaseHandler: () -> Unit = {},
    purchaseHandlerLoading: Boolean = false,
) {
    FontStorePage(
        onSelect,
        ui,
        badges,
        purchaseHandler,
        purchaseHandlerLoading,
    )
}

/**
 * Small rounded label. The background is applied before the padding, so the container color fills
 * the padded area around the text.
 */
@Composable
private fun LabelTag(
    text: String,
    color: Color,
    containerColor: Color,
) {
    SingleText(
        text = text,
        modifier = Modifier
            .background(containerColor, MyukoTheme.shapes.extraSmall)
            .padding(
                horizontal = MyukoTheme.paddings.small,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
        color = color,
        style = MyukoTheme.typography.labelLarge,
    )
}

/**
 * 列表加载失败时的内联提示：一句说明 + 重试按钮。
 */
@Composable
private fun LoadFailedInline(onRetry: () -> Unit) {
    // Shown as a full-width grid item under the skin list after a failed load. Only the 重试 button
    // is clickable, and it calls onRetry.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SingleText(
            text = "更多皮肤加载失败，默认主题仍可正常使用",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.bodySmall,
        )
        OutLineTextButton(
            text = "重试",
            shape = MyukoTheme.shapes.small,
            contentPadding = smallButtonContentPadding,
            textStyle = MyukoTheme.typography.bodySmall,
            onClick = onRetry,
        )
    }
}

/**
 * Draws a miniature app screen instead of an image: a header row with an accent dot and a capsule
 * bar, a row of three pills with the first in accent, and a 2 x 3 poster grid. Every size is a
 * fixed dp except the grid. Its two rows take weight(1f) each and split whatever height is left
 * after the padding and the fixed rows.
 */
@Composable
private fun MiniAppMockup(
    dark: Boolean,
    color: Color?,
    modifier: Modifier = Modifier,
) {
    // palette is the light or dark set. Its accent is replaced by color when color is not null.
    val palette = mockupPalette(dark, color)
    val small = MyukoTheme.shapes.small

    // clip, background and border all use the same medium shape, so the outline traces the clipped
    // corners. The 10.dp padding comes last, so the children sit inside the border.
    Column(
        modifier =
            modifier
                .clip(MyukoTheme.shapes.medium)
                .background(palette.bg)
                .border(1.dp, palette.outline, MyukoTheme.shapes.medium)
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier =
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(palette.accent),
            )
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .height(12.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
        }

        // The first pill uses the accent and is wider (26.dp against 18.dp), so the mockup looks
        // like it has a selected tab.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(
                modifier =
                    Modifier
                        .width(26.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.accent),
            )
            Box(
                modifier =
                    Modifier
                        .width(18.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
            Box(
                modifier =
                    Modifier
                        .width(18.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
        }

        // 2 x 3 poster grid; the first cell is highlighted with the accent color
        repeat(2) { row ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cells take equal weight in the row and fill its height. isAccent holds only for
                // row 0, cell 0, so the other five cells use the poster color with the outline
                // border.
                repeat(3) { cell ->
                    val isAccent = row == 0 && cell == 0
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(small)
                                .background(if (isAccent) palette.accent else palette.poster)
                                .border(1.dp, if (isAccent) palette.accent else palette.outline, small),
                    )
                }
            }
        }
    }
}

/**
 * The four quick entries are rebuilt on every composition. The third value of each is the tab
 * index handed to onActionButtonClick: the first and last entries both pass 1, the gift entry
 * passes 0 and the diamond entry passes 3.
 */
@Composable
private fun QuickEntryRow(
    onActionButtonClick: (Int) -> Unit,
) {
    val entries = listOf(
        QuickEntry(QuickEntryIcon.Vector(Icons.Filled.Star), "排行榜", 1),
        QuickEntry(QuickEntryIcon.Bitmap(Res.drawable.icon_gift), "免费领", 0),
        QuickEntry(QuickEntryIcon.Bitmap(Res.drawable.ic_vip_diamond), "会员专区", 3),
        QuickEntry(QuickEntryIcon.Vector(Icons.Filled.Refresh), "最近使用", 1),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry column takes equal weight. clickable comes before the vertical padding, so
        // the whole padded tile responds to taps.
        entries.forEach { entry ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.bgColorContainer)
                    .clickable { onActionButtonClick(entry.targetTab) }
                    .padding(vertical = MyukoTheme.paddings.large),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(MyukoTheme.colorScheme.brandColorContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // Vector icons are tinted with the brand color at 18.dp, and bitmap resources
                    // are drawn untinted at 20.dp. Neither sets a content description, so the
                    // label text below describes the tile.
                    when (val entryIcon = entry.icon) {
                        is QuickEntryIcon.Vector ->
                            Icon(
                                imageVector = entryIcon.image,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MyukoTheme.colorScheme.brandColor,
                            )

                        is QuickEntryIcon.Bitmap ->
                            Image(
                                painter = painterResource(entryIcon.resource),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                    }
                }
                SingleText(
                    text = entry.label,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Tappable hint for a failed load. The whole padded row calls onClick. The message takes the
 * remaining width, which keeps 点击重试 at the end of the row.
 */
@Composable
private fun RecommendLoadFailedHint(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge)
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .clickable(onClick = onClick)
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.medium,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        SingleText(
            text = "更多主题加载失败，内置主题仍可正常使用",
            modifier = Modifier.weight(1f),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall,
        )
        SingleText(
            text = "点击重试",
            color = MyukoTheme.colorScheme.brandColor,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}

// Lays out the banner, quick entries and theme sections of the recommend tab in a lazy list.
@Composable
private fun RecommendTabContent(
    state: SkinStoreState,
    isVip: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onSkinClick: (String) -> Unit,
    onQuickEntry: (Int) -> Unit,
    enabled: Boolean = true,
) {
    // builtIns holds the light entry at index 0 and the dark entry at index 1. darkEntries below
    // relies on that order when it takes builtIns[1].
    val builtIns = builtInEntries()
    // remote wraps every loaded skin. freeEntries adds the skins with unlockType 0 after both
    // built-ins. darkEntries adds the skins whose supportedDarkMode is exactly "dark" after the
    // dark built-in.
    val remote = state.skinsList.map { ThemeEntry.Remote(it) }
    // The banner list is built from the current skin, the other remote skins and the built-ins,
    // capped at three entries (see buildBannerEntries).
    val bannerList = buildBannerEntries(state, builtIns)
    val freeEntries = builtIns + remote.filter { it.skin.unlockType == 0 }
    val darkEntries = listOf(builtIns[1]) + remote.filter { it.skin.supportedDarkMode == "dark" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // With enabled false, which the benefit store branch passes, this hint is skipped even
        // after a failed load, and so is the banner below.
        if (enabled && state.loadFailed) {
            item {
                RecommendLoadFailedHint({ onAction(SkinStoreAction.RetryLoadSkins) })
            }
        }
        if (enabled) {
            item {
                BannerCarousel(
                    bannerList,
                    state.currentSkinId.orEmpty(),
                    isVip,
                    onSkinClick,
                )
            }
        }
        item {
            QuickEntryRow(onQuickEntry)
        }
        // The theme sections are only shown when enabled.
        if (!enabled) return@LazyColumn
        // Returning from the LazyColumn builder lambda above stops adding items. Everything from
        // here on is registered only when enabled is true.
        item {
            // Every section gets a lambda that calls onQuickEntry(1), the same index the first
            // quick entry passes.
            ThemeSection(
                "免费专区",
                freeEntries,
                state,
                isVip,
                { onQuickEntry(1) },
                onSkinClick,
            )
        }
        // The 热门主题 section is skipped when no remote skins have loaded. The free and dark sections
        // still appear, because they always contain the built-ins.
        if (remote.isNotEmpty()) {
            item {
                ThemeSection(
                    "热门主题",
                    remote,
                    state,
                    isVip,
                    { onQuickEntry(1) },
                    onSkinClick,
                )
            }
        }
        item {
            ThemeSection(
                "深色主题",
                darkEntries,
                state,
                isVip,
                { onQuickEntry(1) },
                onSkinClick,
            )
        }
    }
}

/**
 * Shared section heading in the average text color with vertical padding. It is internal, so other
 * files of the module can call it.
 */
@Composable
internal fun SectionTitle(
    text: String,
    style: TextStyle = MyukoTheme.typography.bodyMedium,
) {
    SingleText(
        text = text,
        modifier = Modifier.padding(vertical = MyukoTheme.paddings.medium),
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        style = style,
    )
}

// skeleton card shown while catalog data is loading

@Composable
private fun SkeletonCard(brush: ShimmerBrush, modifier: Modifier = Modifier) {
    // Copies the layout of a skin card: a 3:4 preview block, a name bar at 60% width and a 28.dp
    // button bar. All three are painted by the brush passed in, so their shimmer bands move in
    // step.
    Column(
        modifier = modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.medium)
                .shimmer(brush)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(12.dp)
                .clip(CircleShape)
                .shimmer(brush)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .clip(MyukoTheme.shapes.small)
                .shimmer(brush)
        )
    }
}

/**
 * Shows one of three faces: an inert 使用中 outline when inUse, a spinner while applying, or the
 * unlock text from applyButtonText. The semantics description follows the same choice and reads
 * 应用中 while the spinner shows.
 */
@Composable
private fun SkinApplyButton(
    config: SkinsConfig,
    inUse: Boolean,
    enabled: Boolean,
    applying: Boolean,
    onClick: () -> Unit,
) {
    if (inUse) {
        // the skin in use shows a fixed label whose click does nothing
        OutLineTextButton(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = namedActionContentDescription(config.skinsName, "使用中")
                },
            text = "使用中",
            shape = MyukoTheme.shapes.small,
            contentPadding = smallButtonContentPadding,
            textStyle = MyukoTheme.typography.bodySmall,
            onClick = {},
        )
        return
    }
    SmallButton(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = namedActionContentDescription(
                    config.skinsName,
                    if (applying) "应用中" else applyButtonText(config)
                )
            },
        shape = MyukoTheme.shapes.small,
        enabled = enabled,
        onClick = onClick,
    ) {
        // While applying, the spinner replaces the label. The click handler stays attached, and
        // enabled alone decides whether taps go through.
        if (applying) {
            InButtonSpinner(
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
            )
        } else {
            SingleText(
                text = applyButtonText(config),
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

// card keeps preview image and apply action in one reusable fragment
@Composable
internal fun SkinCard(
    config: SkinsConfig,
    selected: Boolean,
    enabled: Boolean,
    applying: Boolean,
    onApply: () -> Unit,
    onCardClick: () -> Unit,
    content: (@Composable () -> Unit)? = null
) {
    // a selected card gets a brand colored border
    val borderModifier = if (selected) {
        // The border uses the same mediumSmall shape as the surface, so its 2.dp stroke follows
        // the card's corners.
        Modifier.border(
            width = 2.dp,
            color = MyukoTheme.colorScheme.brandColor,
            shape = MyukoTheme.shapes.mediumSmall,
        )
    } else {
        Modifier
    }

    Surface(
        modifier = borderModifier,
        shape = MyukoTheme.shapes.mediumSmall,
        color = MyukoTheme.colorScheme.bgColorContainer,
    ) {
        // Parameters are renamed on the way through: enabled becomes isUnlocked and applying
        // becomes isBusy. Both end up as the enabled and applying values of SkinApplyButton.
        SkinCardContent(
            config = config,
            onClick = onCardClick,
            customContent = content,
            isApplied = selected,
            isUnlocked = enabled,
            isBusy = applying,
            onApplyClick = onApply,
        )
    }
}

// ─── Skin card components ─────────────────────────────────────────────────────

@Composable
private fun SkinCardContent(
    config: SkinsConfig,
    onClick: () -> Unit,
    customContent: (@Composable () -> Unit)?,
    isApplied: Boolean,
    isUnlocked: Boolean,
    isBusy: Boolean,
    onApplyClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .semantics { contentDescription = "查看${config.skinsName}详情" }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            SkinPreviewThumb(
                config = config,
                modifier = Modifier.fillMaxSize(),
            )
            if (isApplied) {
                CheckBadge(modifier = Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small))
            }
        }
        SingleText(config.skinsName, style = MyukoTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis)
        // 标签行：颜色模式 + 解锁方式（同一行）
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.Top,
        ) {
            SkinModeTag(if (config.supportedDarkMode == "dark") "深色" else "浅色")
            UnlockTag(config)
        }

        // Custom content replaces the apply button only on a card that is not applied. An applied
        // card falls back to SkinApplyButton, which shows 使用中. StaggeredSkinCard uses this to put
        // a purchase button on skins the user does not own.
        if (customContent != null && !isApplied) {
            customContent()
        } else {
            SkinApplyButton(
                config = config,
                inUse = isApplied,
                enabled = isUnlocked,
                applying = isBusy,
                onClick = onApplyClick,
            )
        }
    }
}

@Composable
private fun SkinModeTag(
    label: String,
) {
    LabelTag(
        text = label,
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage,
    )
}

/**
 * Adapts a SkinsConfig to the detailed overload. The dark flag is true when supportedDarkMode
 * equals "dark", and the accent comes from parseHexColor of primaryColor.
 */
@Composable
private fun SkinPreviewThumb(
    config: SkinsConfig,
    modifier: Modifier = Modifier,
) {
    SkinPreviewThumb(
        coverUrl = config.coverUrl,
        isDarkMode = config.supportedDarkMode == "dark",
        primaryColor = parseHexColor(config.primaryColor),
        skinName = config.skinsName,
        modifier = modifier,
    )
}

@Composable
private fun SkinPreviewThumb(
    @Suppress("UnusedParameter") coverUrl: String,
    isDarkMode: Boolean,
    primaryColor: Color?,
    @Suppress("UnusedParameter") skinName: String,
    modifier: Modifier = Modifier,
) {
    // Only isDarkMode and primaryColor reach the drawn mockup, which fills the clipped box over
    // the secondary page color.
    Box(
        modifier = modifier
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        contentAlignment = Alignment.Center,
    ) {
        MiniAppMockup(isDarkMode, primaryColor, Modifier.fillMaxSize())
    }
}

/** 将 #RRGGBB 或 RRGGBB 转换为 Color，解析失败返回紫色。 */
internal fun parseHexColor(s: String): Color? {
    // Parses the hex digits as a Long and takes the low 24 bits as RGB, with alpha fixed at 1. For
    // "#3B7BF6" the red byte is 0x3B = 59, which gives 59/255 ≈ 0.23. An eight-digit string keeps
    // only its last six digits. A parse failure returns the fixed fallback color, so this body
    // never returns null.
    return try {
        val hex = s.removePrefix("#")
        val colorInt = hex.toLong(16)
        Color(
            red = ((colorInt shr 16) and 0xFF) / 255f,
            green = ((colorInt shr 8) and 0xFF) / 255f,
            blue = (colorInt and 0xFF) / 255f,
            alpha = 1f,
        )
    } catch (_: Exception) {
        Color(0xFF6750A4)
    }
}

/**
 * 判断一次购买成功是否为 App 皮肤类权益：仅 BUY 类型，并在权益目录中按 targetId 查找对应 SKU 的分类。
 */
fun isAppSkinPurchase(effect: BenefitPurchaseEffect.Succeeded): Boolean {
    if (effect.kind != BenefitPendingKind.BUY) return false
    // runCatching turns any exception from the Koin lookup into null, and getOrNull gives null
    // when no BenefitRepository is bound. In either case the chain below ends in false.
    val repository = runCatching { KoinPlatform.getKoin().getOrNull<BenefitRepository>() }.getOrNull()
    val catalog: BenefitCatalog? = repository?.catalog?.value
    val skus: List<BenefitSku>? = catalog?.skus
    // Without a catalog, or without a SKU whose skuId equals the effect's targetId, sku is null
    // and the category check is false.
    val sku = skus.orEmpty().firstOrNull { it.skuId == effect.targetId }
    return sku?.category == BenefitCategory.APP_SKIN
}

/**
 * Connects the view model to the UI. It collects state, turns side effects into toasts, the mode
 * confirm dialog and dark mode changes, refreshes on every resume, and passes the pending confirm
 * id down as pendingSkinId.
 */
@Composable
fun SkinStoreScreen(
    onBack: () -> Unit,
    onOpenDetail: (skinsId: String) -> Unit,
    onOpenVip: () -> Unit = {},
    onOpenWelfare: () -> Unit = {},
    onOpenMembership: () -> Unit = {},
    model: SkinStoreViewModel = viewModel { SkinStoreViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current

    val darkModeState = LocalDarkMode.current

    val actualDarkMode = LocalActualDarkMode.current

    val isActualDark = actualDarkMode == ActualDarkMode.Dark

    // rememberUpdatedState lets the long-running effect below read the latest system dark flag
    // without restarting the collector when the system theme changes.
    val systemIsDark by rememberUpdatedState(isSystemInDarkTheme())

    // ---- 暗色模式变化确认弹窗状态 ----
    var modeChangeConfirmSkinsId by remember { mutableStateOf<String?>(null) }

    // modeChangeConfirmSkinsId also controls the dialog's visibility: a non-null value shows it.
    // Both values use plain remember, so they reset if the screen leaves composition.
    var modeChangeConfirmIsDark by remember { mutableStateOf(false) }

    // 副作用收集（Toast + 打开暗色确认弹窗 + 深色模式切换）
    LaunchedEffect(model) {
        // The effect is keyed only on model, so toaster and darkModeState are the values captured
        // at its first launch. Collection runs until the model changes or the screen leaves
        // composition.
        model.sideEffects.collect { effect ->
            when (effect) {
                is SkinStoreEffect.ShowMessage -> toaster.show(effect.message)

                is SkinStoreEffect.ShowModeChangeConfirm -> {
                    modeChangeConfirmSkinsId = effect.skinsId
                    modeChangeConfirmIsDark = effect.targetIsDark
                }

                is SkinStoreEffect.SwitchDarkMode -> {
                    // darkModeAfterSkinApply computes the new mode from the setting repository,
                    // the current value, the mode the effect asks for and the probed system flag.
                    // The result is written straight into the composition-local dark mode state.
                    darkModeState.value = darkModeAfterSkinApply(
                        KoinPlatform.getKoin().get<SettingRepository>(),
                        darkModeState.value,
                        effect.darkMode,
                        SystemDarkProbe.systemIsDark(systemIsDark),
                    )
                }
            }
        }
    }

    // 每次进入本页时重新从远端拉取最新状态
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every ON_RESUME, including the one delivered when the screen first reaches the
        // resumed state. Coming back to the screen therefore reloads state from the remote.
        model.dispatchAction(SkinStoreAction.RefreshFromRemote)
    }

    val benefitPurchaseUi = rememberBenefitPurchaseUi(
        onOpenWelfare = onOpenWelfare,
        onSucceeded = { effect ->
            /* 皮肤商品购买成功 → 重新拉取皮肤目录 */
            if (isAppSkinPurchase(effect)) {
                // Only app skin purchases trigger a reload of the skin list. Other benefit
                // purchases leave the list as it is.
                model.dispatchAction(SkinStoreAction.RetryLoadSkins)
            }
        },
    )

    // Only CurrentMembership.Active counts as a member; every other membership value gives false.
    val isMember = rememberCurrentMembership(true) is CurrentMembership.Active

    SkinStoreScreenContent(
        state = state,
        isVip = isMember,
        pendingSkinId = modeChangeConfirmSkinsId,
        isDarkSkin = modeChangeConfirmIsDark,
        onAction = model::dispatchAction,
        onBack = onBack,
        onOpenDetail = onOpenDetail,
        onDismissModeChangeConfirm = { modeChangeConfirmSkinsId = null },
        onConfirmModeChange = {
            modeChangeConfirmSkinsId?.let { skinsId ->
                modeChangeConfirmSkinsId = null
                // The id is cleared before the action is sent, which hides the dialog. When the id
                // is already null, confirming does nothing.
                model.dispatchAction(SkinStoreAction.ConfirmApplySkin(skinsId))
            }
        },
        onOpenVip = onOpenVip,
        benefitPurchaseUi = benefitPurchaseUi,
        benefitDarkEnabled = isActualDark,
        onOpenBenefitCenter = onOpenMembership,
    )
}

@Composable
fun SkinStoreScreenContent(
    state: SkinStoreState,
    isVip: Boolean,
    pendingSkinId: String?,
    isDarkSkin: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDismissModeChangeConfirm: () -> Unit,
    onConfirmModeChange: () -> Unit,
    onOpenVip: () -> Unit = {},
    benefitPurchaseUi: BenefitPurchaseUi? = null,
    benefitDarkEnabled: Boolean = false,
    onOpenBenefitCenter: () -> Unit = {},
) {
    // The legacy tab index survives configuration changes and process recreation through
    // rememberSaveable. Values 0 to 3 match SkinStoreTabTitles; the when below has no else, so any
    // other value renders no tab body.
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // mineOnly takes effect only while benefitCenterOn is false. When both are true, the benefit
    // store body is shown.
    if (state.mineOnly && !state.benefitCenterOn) {
        BenefitMineOnlyBody(
            state = state,
            isVip = isVip,
            onAction = onAction,
            onBack = onBack,
            purchaseUi = benefitPurchaseUi,
            onOpenMembership = onOpenBenefitCenter,
        )
    } else if (state.benefitCenterOn) {
        // 各 Tab 内仅主题/字体注入权益购买条
        BenefitStoreBody(
            state = state,
            isVip = isVip,
            onAction = onAction,
            onBack = onBack,
            skeleton = { SkinStoreSkeleton() },
            recommend = {
                RecommendTabContent(
                    state = state,
                    isVip = isVip,
                    onAction = onAction,
                    onSkinClick = onOpenDetail,
                    onQuickEntry = { tab ->
                        // 1 跳到主题分类（无目标时退回卡片），3 交给 onOpenVip，其余跳到卡片
                        when (tab) {
                            // Example: if shop has a "cosmetic" top whose first visible child is
                            // "b", this sends SelectCategory("cosmetic", "b"). Without a cosmetic
                            // top, recommendThemesTarget returns null and the elvis branch selects
                            // "cards".
                            1 -> recommendThemesTarget(state.shop)?.let { (c, s) -> onAction(SkinStoreAction.SelectCategory(c, s)) }
                                ?: onAction(SkinStoreAction.SelectCategory("cards"))
                            3 -> onOpenVip()
                            else -> onAction(SkinStoreAction.SelectCategory("cards"))
                        }
                    },
                    enabled = false,
                )
            },
            appSkins = {
                ThemesTabContent(state, isVip, onAction, onOpenDetail, benefitPurchaseUi)
            },
            fonts = {
                FontTabContent(
                    onSelect = { onAction(SkinStoreAction.ApplyFont(it)) },
                    ui = benefitPurchaseUi,
                    badges = state.badges,
                    purchaseHandler = onOpenVip,
                    purchaseHandlerLoading = benefitDarkEnabled,
                )
            },
            purchaseUi = benefitPurchaseUi,
            showExchange = benefitDarkEnabled,
            onExchange = onOpenVip,
            onOpenMembership = onOpenBenefitCenter,
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
        ) {
            NavBar(title = "权益商城", onBack = onBack)
            SkinStoreTabRow(selectedIndex = selectedTab, onSelect = { selectedTab = it })

            when {
                // While loading, the skeleton replaces the tab body, but the nav bar and tab row
                // above stay in place and respond.
                state.isLoading -> SkinStoreSkeleton()
                else -> {
                    when (selectedTab) {
                        // Quick entries here only switch tabs. The gift entry goes to 0 (this
                        // tab), the star and refresh entries go to 1, and the diamond entry goes
                        // to 3.
                        0 -> RecommendTabContent(
                            state = state,
                            isVip = isVip,
                            onAction = onAction,
                            onSkinClick = onOpenDetail,
                            onQuickEntry = { selectedTab = it },
                        )
                        1 -> ThemesTabContent(state, isVip, onAction, onOpenDetail)
                        2 -> FontTabContent()
                        3 -> VipTabContent(state, isVip, onAction, onOpenDetail, onOpenVip)
                    }
                }
            }
        }
    }

    // The mode confirm dialog is composed after whichever body is shown, so it is present with all
    // three layouts. Its message follows isDarkSkin.
    ConfirmDialog(
            visible = pendingSkinId != null,
        message = if (isDarkSkin) {
            "该皮肤为深色模式皮肤，应用后将切换至深色模式，是否继续？"
        } else {
            "该皮肤为浅色模式皮肤，应用后将切换至浅色模式，是否继续？"
        },
        onDismiss = onDismissModeChangeConfirm,
        onConfirm = onConfirmModeChange,
    )

    // The purchase confirm dialog exists only when a purchase UI was passed in.
    benefitPurchaseUi?.let { dialogState ->
        BenefitPurchaseConfirmDialog(ui = dialogState)
    }
}

// ── Content ─────────────────────────────────────────────────────────────────

@Composable
private fun SkinStoreTabRow(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Builds one composable per title in SkinStoreTabTitles order, so tab indexes line up with the
    // when branches on selectedTab in the content. The selected tab is drawn bold in the primary
    // color.
    FixedTabRow(
        index = selectedIndex,
        onTabSelected = onSelect,
        // One tab per title; each tab receives whether it is selected
        SkinStoreTabTitles.map { title ->
            @Composable { selected: Boolean ->
                SingleText(
                    text = title,
                    modifier = Modifier.padding(vertical = MyukoTheme.paddings.mediumLarge),
                    color = if (selected) MyukoTheme.colorScheme.textAndIconColorPrimary
                    else MyukoTheme.colorScheme.textAndIconColorAverage,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage),
        values = PaddingValues(horizontal = MyukoTheme.paddings.medium),
    )
}

/**
 * Fixed 124.dp wide card for horizontal rows. The whole column is clickable, and the selected
 * state adds both a brand border and the check badge.
 */
@Composable
private fun ThemeRowCard(entry: ThemeEntry, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(124.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        // The border is added after clip through then, so it follows the mediumSmall corners.
        // Unselected cards add an empty Modifier.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.mediumSmall)
                .then(
                    if (selected) Modifier.border(2.dp, MyukoTheme.colorScheme.brandColor, MyukoTheme.shapes.mediumSmall)
                    else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            SkinPreviewThumb(
                coverUrl = entry.coverUrl,
                isDarkMode = entry.isDark,
                primaryColor = entry.accent,
                skinName = entry.name,
                modifier = Modifier.fillMaxSize(),
            )
            if (selected) {
                // 已选中角标
                CheckBadge(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(MyukoTheme.paddings.small),
                )
            }
        }
        SingleText(
            text = entry.name,
            style = MyukoTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
        )
        UnlockTagFromEntry(entry)
    }
}

@Composable
private fun SkinStoreSkeleton() {
    // One brush is shared by all six placeholder cards, so every shimmer band moves in the same
    // phase.
    val brush = rememberShimmerBrush()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Three rows of two weighted cards give a fixed 3 x 2 placeholder grid at any screen
        // width.
        repeat(3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(2) {
                    SkeletonCard(brush = brush, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun ThemesTabContent(
    state: SkinStoreState,
    isVip: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onSkinSelected: (String) -> Unit,
    ui: BenefitPurchaseUi? = null,
) {
    // Adaptive columns fit as many columns of at least 166.dp as the width allows. Full-width
    // items use GridItemSpan(maxLineSpan) to fill the whole line.
    val huge = MyukoTheme.paddings.huge
    val pad = MyukoTheme.paddings
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(huge, pad.large, pad.huge, huge),
        verticalArrangement = Arrangement.spacedBy(pad.large),
        horizontalArrangement = Arrangement.spacedBy(pad.medium),
    ) {
        // 主题选择器
        if (state.themes.isNotEmpty()) {
            // The selector row appears only when themes exist. Picking a theme sends SelectTheme
            // with that id, and a null selectedThemeId is passed as an empty string.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ThemeSelectorRow(
                    themes = state.themes,
                    selectedThemeId = state.selectedThemeId.orEmpty(),
                    onSelectTheme = { themeId -> onAction(SkinStoreAction.SelectTheme(themeId)) },
                )
            }
        }

        // 当前使用的皮肤
        state.currentSkin?.let { skin ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Tapping the current skin's thumbnail opens its detail by skinsId.
                CurrentSkinSection(skin) { onSkinSelected(skin.skinsId) }
            }
        }

        // 内置默认主题（浅色/深色）选择卡
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = "可选主题",
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
        // Both built-in cards count as selected only while no store skin is in use (currentSkinId
        // null), and isVip picks which one. Their fixed keys share the grid with skinsId
        // keys, and keys must be unique, so no skin id may equal them.
        item(key = "built-in-light") {
            // The detail callback gets the id "builtin-light", while applying sends
            // ApplyDefaultTheme(false). Both built-in buttons are disabled while state.isSwitching
            // is true.
            BuiltInThemeCard(
                name = "默认浅色",
                isDark = false,
                isCurrent = state.currentSkinId == null && !isVip,
                isUnavailable = state.isSwitching,
                onClick = { onSkinSelected("builtin-light") },
                onButtonClick = { onAction(SkinStoreAction.ApplyDefaultTheme(false)) },
            )
        }
        item(key = "built-in-dark") {
            BuiltInThemeCard(
                name = "默认深色",
                isDark = true,
                isCurrent = state.currentSkinId == null && isVip,
                isUnavailable = state.isSwitching,
                onClick = { onSkinSelected("builtin-dark") },
                onButtonClick = { onAction(SkinStoreAction.ApplyDefaultTheme(true)) },
            )
        }

        // Keys are skinsId, and lazy grid keys must be unique. Two skins with the same id in
        // selectedThemeSkins therefore cannot both be listed.
        items(
            items = state.selectedThemeSkins,
            key = { it.skinsId },
        ) { skin ->
            // Owned unless the purchase facade would sell it first; without ui every skin applies
            // and the view model's ownership gate decides.
            val owned = ui?.buyInsteadOfApply("theme.skin.${skin.skinsId}", state.badges) == null
            // Nothing in the store reports first-purchase awards or activity labels, so no skin is
            // marked as awarded and none gets an activity label.
            val awardedById = emptySet<String>()
            val activityBySkinId = emptyMap<String, String>()
            // isSwitching is per skin here (a switchingSkinId match), so only the skin being
            // applied shows the spinner and the rest stay enabled. Buying looks up the SKU for the
            // same theme.skin.<id> key used for ownership; with no UI or no SKU, the tap does
            // nothing.
            StaggeredSkinCard(
                skin = skin,
                isSelected = state.currentSkinId == skin.skinsId,
                isOwned = owned,
                isSwitching = state.switchingSkinId == skin.skinsId,
                isDarkMode = isVip,
                isFirstPurchaseAwarded = skin.skinsId in awardedById,
                activityLabel = activityBySkinId[skin.skinsId],
                onPreview = { onSkinSelected(skin.skinsId) },
                onUseSkin = { dark -> onAction(SkinStoreAction.ApplySkin(skin.skinsId, dark)) },
                onPurchase = {
                    ui?.skuForBenefitKey("theme.skin.${skin.skinsId}")
                        ?.let { ui.onAction(BenefitPurchaseAction.RequestBuy(it)) }
                },
            )
        }

        // The retry item is appended after the skins, so the cards that did load stay visible
        // above it.
        if (state.loadFailed) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadFailedInline(onRetry = { onAction(SkinStoreAction.RetryLoadSkins) })
            }
        }
    }
}

/**
 * Returns a callback that sends RetryLoadSkins through the given onAction each time it runs.
 */
private fun retryLoadSkinsAction(onAction: (SkinStoreAction) -> Unit): () -> Unit = {
    onAction(SkinStoreAction.RetryLoadSkins)
}

// Unlock type 1 is coins, 2 is VIP, anything else is free.
@Composable
private fun UnlockTag(config: SkinsConfig) {
    // Type 2 reads VIP专享, and any value outside 1 and 2 gets the free tag in brand colors.
    when (config.unlockType) {
        1 ->
            LabelTag(
                text = "金币",
                color = MyukoTheme.colorScheme.warningColor,
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
            )
        2 ->
            LabelTag(
                text = "VIP专享",
                color = MyukoTheme.colorScheme.warningColor,
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
            )
        else ->
            LabelTag(
                text = "免费",
                color = MyukoTheme.colorScheme.brandColor,
                containerColor = MyukoTheme.colorScheme.brandColorContainer
            )
    }
}

@Composable
private fun UnlockTagFromEntry(entry: ThemeEntry) {
    // Same mapping as UnlockTag, but it reads a ThemeEntry and puts the price in the text:
    // coinPrice 30 reads 30金币, and type 2 reads the shorter VIP.
    when (entry.unlockType) {
        1 -> LabelTag(
            text = "${entry.coinPrice}金币",
            color = MyukoTheme.colorScheme.warningColor,
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
        )
        2 -> LabelTag(
            text = "VIP",
            color = MyukoTheme.colorScheme.warningColor,
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
        )
        else -> LabelTag(
            text = "免费",
            color = MyukoTheme.colorScheme.brandColor,
            containerColor = MyukoTheme.colorScheme.brandColorContainer
        )
    }
}

@Composable
private fun VipCtaCard(onClick: () -> Unit) {
    // The whole gradient row is one click target. The 立即开通 box is styling only and has no handler
    // of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.medium)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        MyukoTheme.colorScheme.brandColor,
                        MyukoTheme.colorScheme.brandColorActive
                    )
                )
            )
            .clickable(onClick = onClick)
            .padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)
        ) {
            SingleText(
                text = "开通会员",
                style = MyukoTheme.typography.titleMedium,
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Bold
            )
            SingleText(
                text = "享专属主题 / 字体",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorAnti.copy(alpha = 0.85f)
            )
        }
        Box(
            modifier = Modifier
                .clip(MyukoTheme.shapes.small)
                .background(MyukoTheme.colorScheme.textAndIconColorAnti)
                .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small)
        ) {
            SingleText(
                text = "立即开通",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.brandColor,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/*
 * 主题 Tab · 副标题 + 一份横向排列的皮肤卡片
 */
@Composable
private fun ThemesTabSubhead() {
    // Has no container of its own, so the two texts and the spacer go straight into the layout of
    // the caller.
    SingleText(
        text = "皮肤预览",
        style = MyukoTheme.typography.bodyLargeEmphasized,
        color = MyukoTheme.colorScheme.textAndIconColorPrimary
    )

    Spacer(modifier = Modifier.height(MyukoTheme.paddings.medium))

    SingleText(
        text = "暂无上架皮肤",
        style = MyukoTheme.typography.bodySmallEmphasized,
        color = MyukoTheme.colorScheme.textAndIconColorAverage
    )
}

/*
 * 皮肤主题 Tab
 */
@Composable
private fun SkinsTabContent(
    state: SkinStoreState,
    onSkinClick: (Any) -> Unit,
    onApplyClick: (String) -> Unit
) {
    // isDark is read from the actual dark mode local and handed to each item.
    val isDark = LocalActualDarkMode.current == ActualDarkMode.Dark
    LazyVerticalGrid(
        columns = GridCells.Adaptive(166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.huge
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        // Items are looked up by index in state.skinsList, with each skin's skinsId as the key. A
        // card tap passes the whole SkinsConfig to onSkinClick, which is typed as Any.
        items(
            count = state.skinsList.size,
            key = { index -> state.skinsList[index].skinsId }
        ) { index ->
            SkinsSkinItem(
                config = state.skinsList[index],
                listState = state,
                isCurrentSkin = state.currentSkinId == state.skinsList[index].skinsId,
                isDark = isDark,
                onSkinClick = onSkinClick,
                onApplyClick = onApplyClick
            )
        }
    }
}

/*
 * VIP 专享 Tab
 */
@Composable
private fun VipEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SingleText(
            text = "暂无 VIP 专享主题",
            style = MyukoTheme.typography.bodyMedium
        )
        SingleText(
            text = "开通会员后可解锁更多专属内容",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall
        )
    }
}

@Composable
private fun VipTabContent(
    state: SkinStoreState,
    isVip: Boolean,
    onSkinClick: (SkinStoreAction) -> Unit,
    onApplyClick: (String) -> Unit,
    onVipCtaClick: () -> Unit
) {
    // Only skins with unlockType 2 are listed. The CTA card always heads the grid, followed either
    // by the empty state or by a header and the VIP skins.
    val list = state.skinsList.filter { it.unlockType == 2 }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.huge
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        // 顶部会员入口卡片
        item(span = { GridItemSpan(maxLineSpan) }) {
            VipCtaCard(onVipCtaClick)
        }

        if (list.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VipEmptyState()
            }
        } else {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VipTabHeader()
            }
            items(
                count = list.size,
                key = { index -> list[index].skinsId }
            ) { index ->
                VipSkinItem(
                    config = list[index],
                    listState = state,
                    isDark = isVip,
                    onSkinClick = onSkinClick,
                    onApplyClick = onApplyClick
                )
            }
        }
    }
}

/* ---- 辅助函数 ---- */

private fun applyButtonText(config: SkinsConfig): String = when (config.unlockType) {
    // Example: with unlockType 1 and coinPrice 30 the text is 30金币解锁. Any type other than 1 or 2
    // reads 应用.
    2 -> "VIP专享"
    1 -> "${config.coinPrice}金币解锁"
    else -> "应用"
}

private fun buildBannerEntries(
    state: SkinStoreState,
    builtIns: List<ThemeEntry>
): List<ThemeEntry> {
    // Example: with currentSkin A and skinsList [A, B, C], priority becomes [A, B, C], because the
    // list filter drops A and only the currentSkin copy of A is added. If currentSkin is null but
    // currentSkinId names a listed skin, that skin is left out.
    val priority = buildList {
        state.currentSkin?.let { add(ThemeEntry.Remote(it)) }
        state.skinsList.filter { it.skinsId != state.currentSkinId }.forEach { add(ThemeEntry.Remote(it)) }
    }
    // distinctBy keeps the first entry for each id, so priority entries win over built-ins with
    // the same id. take(3) caps the banner, so with two or more remote skins the built-ins drop
    // out.
    val merged = (priority + builtIns)
        .distinctBy { entry -> entry.id }
        .take(3)
    // If the merged list is empty, the first three built-ins are used instead.
    return merged.ifEmpty { builtIns.take(3) }
}

/** Ids of the built-in light and dark themes. */
private val BuiltinThemeIds: Set<String>
    get() = builtInEntries().mapTo(HashSet()) { it.id }

/**
 * Returns a new list on each call, with light at index 0 and dark at index 1. RecommendTabContent
 * depends on that order, and the BuiltinThemeIds getter calls this again on every read.
 */
private fun builtInEntries(): List<ThemeEntry> = listOf(
    ThemeEntry.BuiltIn(id = "builtin-light", name = "默认浅色", isDark = false),
    ThemeEntry.BuiltIn(id = "builtin-dark", name = "默认深色", isDark = true)
)

private fun mockupPalette(isDark: Boolean, activeAccent: Color?): MockupPalette {
    // copy replaces only accent, so bg, surface, capsule, outline and poster stay those of the
    // chosen mode.
    val base = if (isDark) DarkMockupPalette else LightMockupPalette
    return if (activeAccent != null) base.copy(accent = activeAccent) else base
}

/**
 * 从 visibleShop.tops 里找 id=="cosmetic" 节点，取它第一个不在
 * [ShopTree.HIDDEN_SUBS] 里的子项作为默认分类。没有 cosmetic 节点时返回 null；
 * 没有可见子项时分类为 null。
 */
fun recommendThemesTarget(shop: VisibleShop?): Pair<String, String?>? {
    // Example: a cosmetic top with children [a, b], where only a is in HIDDEN_SUBS, returns
    // ("cosmetic", "b").
    val top = shop?.tops?.firstOrNull { it.id == "cosmetic" } ?: return null
    val firstChild = top.children.firstOrNull { it.id !in ShopTree.HIDDEN_SUBS }
    // Once the cosmetic top exists, the category is always "cosmetic"; only the sub id can be
    // null.
    return "cosmetic" to firstChild?.id
}

// ───── Skeleton shimmer brush ─────

/** 闪光扫描带的运动位置 + SkeletonColors 调出来的基底/高光色。 */
private data class ShimmerBrush(
    val translate: State<Float>,
    val base: Color,
    val highlight: Color,
)

/**
 * 1500ms 循环的闪光；颜色从 [SkeletonColors] 取。
 */
@Composable
private fun rememberShimmerBrush(): ShimmerBrush {
    val infiniteTransition = rememberInfiniteTransition(label = "skin-skeleton-shimmer")
    /**
     * translate goes from 0 to 1000 px over 1500 ms after a 200 ms delay on each loop, then jumps
     * back to 0. The band sweeps left to right once per 1.7 s cycle.
     */
    val translate = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1500,
                delayMillis = 200,
                easing = skeletonShimmerEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "skin-skeleton-shimmer-translate",
    )
    /**
     * Base and highlight colors follow isSkeletonDark, so a change in the skeleton's dark mode
     * gives new colors.
     */
    val isDark = isSkeletonDark()
    val base = SkeletonColors.block(isDark)
    val highlight = SkeletonColors.shimmerOverBlock(isDark)
    /**
     * The brush is rebuilt only when the translate state object or one of the colors changes. The
     * State object stays the same across frames, so animation ticks do not create a new brush.
     */
    return remember(translate, base, highlight) {
        ShimmerBrush(translate = translate, base = base, highlight = highlight)
    }
}

/** 把 shimmer 渐变套到任意 Modifier 的 drawBehind 上；translate 由 [rememberShimmerBrush] 提供。 */
private fun Modifier.shimmer(brush: ShimmerBrush): Modifier {
    // translate.value is read inside drawBehind, so each animation frame only redraws; the
    // modifier chain does not recompose.
    return this.drawBehind {
        val animatedStart = brush.translate.value
        // The gradient runs horizontally from animatedStart - 300 to animatedStart, with the
        // highlight at its middle. Outside that span the clamped ends paint the base color. At
        // translate 500 the band covers x 200 to 500, with its peak at 350.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(brush.base, brush.highlight, brush.base),
                start = Offset(animatedStart - 300f, 0f),
                end = Offset(animatedStart, 0f),
            )
        )
    }
}

// ── Cards and rows the tabs above lay out ───────────────────────────────────

/** 推荐区块里的一张主题卡：已应用带角标；加载中点击无效；已拥有的付费主题标「已拥有」。 */
@Composable
internal fun ThemeCard(
    theme: ThemeEntry,
    isOwned: Boolean,
    isApplied: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)) {
        // Clicks are dropped while isLoading, but the card still renders normally. The 已拥有 tag
        // appears only for owned entries whose unlockType is not 0.
        ThemeRowCard(theme, isApplied) { if (!isLoading) onClick() }
        if (isOwned && theme.unlockType != 0) {
            LabelTag(
                text = "已拥有",
                color = MyukoTheme.colorScheme.brandColor,
                containerColor = MyukoTheme.colorScheme.brandColorContainer,
            )
        }
    }
}

/** 主题选择行的一枚胶囊：选中时品牌色底。 */
@Composable
internal fun ThemeSelectorItem(
    theme: ThemeUiModel,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Selection changes the background, the text color and the font weight together. clickable
    // comes before the padding, so the tap area covers the whole padded pill.
    SingleText(
        text = theme.name,
        modifier = Modifier
            .clip(MyukoTheme.shapes.small)
            .background(
                if (isSelected) MyukoTheme.colorScheme.brandColorContainer
                else MyukoTheme.colorScheme.bgColorContainer,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small),
        color = if (isSelected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorAverage,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        style = MyukoTheme.typography.bodySmall,
    )
}

/**
 * 主题 Tab 的皮肤卡：已拥有时按当前明暗应用，未拥有时按钮改为购买；
 * 首购奖励与活动标签显示在卡片上方。
 */
@Composable
internal fun StaggeredSkinCard(
    skin: SkinsConfig,
    isSelected: Boolean,
    isOwned: Boolean,
    isSwitching: Boolean,
    isDarkMode: Boolean,
    isFirstPurchaseAwarded: Boolean,
    activityLabel: String?,
    onPreview: () -> Unit,
    onUseSkin: (Boolean) -> Unit,
    onPurchase: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)) {
        // The tag row is emitted only when at least one tag exists, so a card without tags adds no
        // empty row and no extra spacing.
        if (isFirstPurchaseAwarded || activityLabel != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)) {
                if (isFirstPurchaseAwarded) {
                    LabelTag("首购奖励", MyukoTheme.colorScheme.warningColor, MyukoTheme.colorScheme.bgColorSecondaryPage)
                }
                activityLabel?.let {
                    LabelTag(it, MyukoTheme.colorScheme.brandColor, MyukoTheme.colorScheme.brandColorContainer)
                }
            }
        }
        // isSwitching drives both enabled and applying, so the card being switched is disabled and
        // shows the spinner at once. Owned cards pass no custom content and get the normal apply
        // button; the others get a purchase button labelled by applyButtonText.
        SkinCard(
            config = skin,
            selected = isSelected,
            enabled = !isSwitching,
            applying = isSwitching,
            onApply = { onUseSkin(isDarkMode) },
            onCardClick = onPreview,
            content = if (isOwned) null else {
                {
                    SmallButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onPurchase,
                        text = applyButtonText(skin),
                    )
                }
            },
        )
    }
}

/** 皮肤 Tab 的一项：点卡片交出皮肤，点按钮交出皮肤 id。 */
@Composable
private fun SkinsSkinItem(
    config: SkinsConfig,
    listState: SkinStoreState,
    isCurrentSkin: Boolean,
    isDark: Boolean,
    onSkinClick: (Any) -> Unit,
    onApplyClick: (String) -> Unit,
) {
    // enabled follows the global isSwitching flag here, so every card is disabled during any
    // switch, while only the matching skinsId shows the spinner.
    SkinCard(
        config = config,
        selected = isCurrentSkin,
        enabled = !listState.isSwitching,
        applying = listState.switchingSkinId == config.skinsId,
        onApply = { onApplyClick(config.skinsId) },
        onCardClick = { onSkinClick(config) },
    )
}

/** VIP Tab 的一项：点卡片看详情，点按钮按当前明暗应用。 */
@Composable
private fun VipSkinItem(
    config: SkinsConfig,
    listState: SkinStoreState,
    isDark: Boolean,
    onSkinClick: (SkinStoreAction) -> Unit,
    onApplyClick: (String) -> Unit,
) {
    // The button sends ApplySkin with isDark through onSkinClick, and a card tap hands the skinsId
    // to onApplyClick.
    SkinCard(
        config = config,
        selected = listState.currentSkinId == config.skinsId,
        enabled = !listState.isSwitching,
        applying = listState.switchingSkinId == config.skinsId,
        onApply = { onSkinClick(SkinStoreAction.ApplySkin(config.skinsId, isDark)) },
        onCardClick = { onApplyClick(config.skinsId) },
    )
}

@Composable
private fun VipTabHeader() {
    // Uses SectionTitle's default bodyMedium style.
    SectionTitle("VIP 专享主题")
}

// ── 掌心中心：可折叠分类区块 ──────────────────────────────────────────────

/** 页面字体：分类区块里的皮肤名按它排版。 */
internal typealias AppFontFamily = androidx.compose.ui.text.font.FontFamily

/** 一个皮肤分类：id、标题与其皮肤缩略条目。 */
internal data class ThemeCategory(
    val id: String,
    val title: String,
    val thumbnails: List<ThemeEntry>,
)

/** 分类区块的底色、描边与分隔色。 */
internal data class PalmCenterSectionColors(
    val background: Color,
    val border: Color,
    val divider: Color,
)

@Composable
private fun rememberPalmCenterSectionColors(): PalmCenterSectionColors {
    val scheme = MyukoTheme.colorScheme
    /**
     * Keyed on the scheme object, so the three colors are rebuilt only when the color scheme
     * itself changes.
     */
    return remember(scheme) {
        PalmCenterSectionColors(
            background = scheme.bgColorContainer,
            border = scheme.componentBorder,
            divider = scheme.dialogDivider,
        )
    }
}

/** 分类标题栏：标题、护耳 / 助眠开关、聚光皮肤数与折叠切换。 */
@Composable
private fun PalmCenterCollapsibleSectionHeader(
    category: ThemeCategory,
    collapsed: Boolean,
    onToggleCollapse: () -> Unit,
    onOpenCreator: () -> Unit,
    earCareActive: Boolean,
    onToggleEarCare: () -> Unit,
    sleepCareActive: Boolean,
    onToggleSleepCare: () -> Unit,
    spotlightSkinCount: Int?,
    onOpenSpotlightSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width with weight(1f), which pushes the toggles and the
        // collapse text to the end. Tapping the title calls onOpenCreator.
        SingleText(
            text = category.title,
            modifier = Modifier.weight(1f).clickable(onClick = onOpenCreator),
            fontWeight = FontWeight.Bold,
            style = MyukoTheme.typography.bodyMedium,
        )
        PalmCenterToggle("护耳", earCareActive, onToggleEarCare)
        PalmCenterToggle("助眠", sleepCareActive, onToggleSleepCare)
        // The spotlight count appears only when it is not null; a count of 3 reads 聚光 3 and opens
        // the spotlight settings when tapped.
        spotlightSkinCount?.let { count ->
            SingleText(
                text = "聚光 $count",
                modifier = Modifier.clickable(onClick = onOpenSpotlightSettings),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        // The text shows the action a tap will perform: 展开 while collapsed, 收起 while expanded.
        SingleText(
            text = if (collapsed) "展开" else "收起",
            modifier = Modifier.clickable(onClick = onToggleCollapse),
            color = MyukoTheme.colorScheme.brandColor,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun PalmCenterToggle(label: String, active: Boolean, onToggle: () -> Unit) {
    // Only the outer box handles taps. While active, the label switches to the brand text and
    // container colors.
    Box(Modifier.clickable(onClick = onToggle)) {
        LabelTag(
            text = label,
            color = if (active) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorAverage,
            containerColor = if (active) MyukoTheme.colorScheme.brandColorContainer else MyukoTheme.colorScheme.bgColorSecondaryPage,
        )
    }
}

/** 分类下的皮肤横排：使用中或预览中的条目带选中框，名称按 [pageFont] 排版。 */
@Composable
private fun PalmCenterSkinSelector(
    thumbs: List<ThemeEntry>,
    currentId: String,
    currentIsDark: Boolean,
    previewingId: String?,
    categoryId: String,
    pageFont: AppFontFamily,
    onPick: (String) -> Unit,
    containerColor: Color,
) {
    androidx.compose.foundation.lazy.LazyRow(
        modifier = Modifier.fillMaxWidth().background(containerColor),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // The key joins the category id, the entry id and the dark flag, e.g. "c1/s1/true". Light
        // and dark variants of one skin, or the same skin in two categories, therefore get
        // distinct keys.
        items(thumbs.size, key = { "$categoryId/${thumbs[it].id}/${thumbs[it].isDark}" }) { index ->
            val entry = thumbs[index]
            // Provides a text style carrying pageFont to every composable inside the card that
            // reads LocalTextStyle.
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.material3.LocalTextStyle provides TextStyle(fontFamily = pageFont),
            ) {
                // An entry is selected when it is the one being previewed or when isEntryActive
                // reports it as in use, so two entries can be marked at once.
                ThemeRowCard(
                    entry = entry,
                    selected = entry.id == previewingId || isEntryActive(entry, currentId, currentIsDark),
                    onClick = { onPick(entry.id) },
                )
            }
        }
    }
}
