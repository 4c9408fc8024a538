/*
 * Builds the send panel's danmaku skin picker. Pure helpers turn skins and benefit lookups into
 * DanmakuSkinOption values, group them into sections, and decide what a tap means.
 * DanmakuSkinPickerRow then renders one horizontally scrolling row per section. Each row reports a
 * shorter height so the label line under its tiles can extend into the column spacing, scrolls
 * once to the selected tile after the first layout, and fades its trailing edge while more items
 * lie ahead. Effect tiles animate only when previews are allowed, the lifecycle is resumed, the
 * tile is visible and the row is not scrolling.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.rememberAsyncImagePainter
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.ui.DanmakuEffectPreviewText
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkinKind
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.lock
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuBuiltinEffects
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.danmakuSkinBenefitKey as sendGuardBenefitKey
import com.yy.myuko.shared.presentation.screen.skinstore.badgeText
import kotlinx.coroutines.flow.first

/**
 * Defaults to true. Providing false stops preview animation for every effect tile beneath, because
 * danmakuEffectTileAnimates requires this flag.
 */
val LocalDanmakuPreviewAnimate: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Set on every effect preview node to the animate value it received, so tests can read it from the
 * node tagged danmaku_fx_preview_<title>.
 */
private val DanmakuFxPreviewAnimatingKey = SemanticsPropertyKey<Boolean>("DanmakuFxPreviewAnimating")

/** 右侧渐隐过渡宽度。 */
private val DANMAKU_SKIN_ROW_FADE = 16.dp

/** 弹幕特效磁贴底色。 */
private val EffectTileBg = Color(0xFF1E1E24)

/** 特效预览字号。 */
private val EFFECT_PREVIEW_FONT_SIZE = 13.sp

/** 无预览图磁贴文字的水平边距。 */
private val TEXT_TILE_H_PADDING = 10.dp

/** 磁贴与下方标签行之间的间距。 */
private val DANMAKU_SKIN_LABEL_TOP = 2.dp

/** 下探量上限需要在行间距中保留的最小间隙。 */
private val DANMAKU_SKIN_OVERHANG_MIN_CLEAR = 8.dp

/**
 * Only unowned effect options with a MemberFree badge get the corner text. Owned options never
 * qualify, and danmakuSkinOptions already sets their badge to null.
 */
fun danmakuEffectCorner(option: DanmakuSkinOption): String? =
    if (option.isEffect && !option.owned && option.badge == BenefitBadge.MemberFree) "VIP" else null

/**
 * 只在末端渐隐，不处理头部。
 */
fun Modifier.danmakuEndFadingEdge(
    canScrollForward: () -> Boolean,
    fade: Dp = DANMAKU_SKIN_ROW_FADE,
): Modifier =
    this
        .graphicsLayer {
            // 渐隐写 DstIn，只在独立离屏合成组里才安全；到底不要白开一层 layer。
            compositingStrategy =
                if (canScrollForward()) CompositingStrategy.Offscreen
                else CompositingStrategy.Auto
        }.drawWithContent {
            // Content is drawn first so the DstIn rectangle below masks it. When the list cannot
            // scroll forward, the mask is skipped and the last item stays fully opaque.
            drawContent()
            if (!canScrollForward()) return@drawWithContent
            // Clamped so a fade wider than the layer starts at 0. For example, a 16dp fade on a
            // 10dp-wide layer makes the whole width a gradient.
            val edge = fade.toPx().coerceAtMost(size.width)
            drawRect(
                brush =
                    if (layoutDirection == LayoutDirection.Rtl) {
                        // In RTL the trailing end is on the left, so alpha runs from 0 at x=0 up
                        // to 1 at edge.
                        Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, edge)
                    } else {
                        // In LTR, alpha stays 1 until width minus edge and falls to 0 at the right
                        // border. DstIn keeps the drawn content scaled by this alpha.
                        Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - edge, size.width)
                    },
                blendMode = BlendMode.DstIn,
            )
        }

/**
 * Benefit key，复用发送 guard 的取值规则。
 */
fun danmakuSkinBenefitKey(skin: DanmakuSkin): String = sendGuardBenefitKey(skin.id, skin)

fun danmakuSkinExpireText(
    expireAtMs: Long,
    atMs: Long,
): String? {
    // Expiry times at or before atMs give null, so no expiry text is shown.
    val remain = expireAtMs - atMs
    if (remain <= 0) return null
    // Ceiling division by one day in ms. A remainder of 1 ms gives 1 day, exactly 86_400_000 gives
    // 1, and 86_400_001 gives 2.
    val days = (remain + 86_400_000L - 1) / 86_400_000L
    return "$days 天后到期"
}

/**
 * 已选且已拥有的皮肤会锁定弹幕颜色。
 */
fun danmakuSkinLocksColor(
    selectedId: String?,
    options: List<DanmakuSkinOption>,
): Boolean = selectedId != null && options.any { it.id == selectedId && it.owned }

/**
 * Order matters. The null "none" tile always clears. Locked is checked before the toggle, so an
 * unowned option yields Locked even if it is the selected id. Tapping the already-selected owned
 * option deselects it.
 */
fun pickDanmakuSkin(
    option: DanmakuSkinOption?,
    selectedId: String?,
): DanmakuSkinPick =
    when {
        option == null -> DanmakuSkinPick.Select(null)
        !option.owned -> DanmakuSkinPick.Locked(option)
        option.id == selectedId -> DanmakuSkinPick.Select(null)
        else -> DanmakuSkinPick.Select(option.id)
    }

/**
 * 已选皮肤不在选项中或未拥有时，应清除发送用皮肤。
 */
fun shouldClearDanmakuSendSkin(
    selectedId: String?,
    options: List<DanmakuSkinOption>?,
): Boolean {
    // With nothing selected there is nothing to clear. A null options list also returns false,
    // whereas an empty list clears any selection.
    selectedId ?: return false
    options ?: return false
    return options.none { it.id == selectedId && it.owned }
}

/**
 * 距最近一个到期文案的天数变化还有多久；没有可到期项或 [atMs] 为 null 时返回 null。
 */
fun nextDanmakuSkinRefreshDelayMs(
    options: List<DanmakuSkinOption>?,
    atMs: Long?,
): Long? {
    // Returns the delay until the soonest expiry text changes its day count, so the caller can
    // refresh the text.
    atMs ?: return null
    // Keeps only options with a positive remaining time. If none remain, minOrNull yields null.
    val expireAts = options.orEmpty().mapNotNull { it.expireAtMs?.minus(atMs)?.takeIf { remain -> remain > 0 } }
    return expireAts
        .map { remain ->
            val days = (remain + 86_400_000L - 1) / 86_400_000L
            // The ceiling count drops once remain falls to (days - 1) days. For example, 1.5 days
            // (129_600_000 ms) gives days 2 and a delay of 43_200_000 ms. Exactly 1 day gives a
            // full-day delay, after which the text disappears.
            remain - (days - 1) * 86_400_000L
        }.minOrNull()
}

/**
 * The row is hidden when there are no skins, or when benefit authority is unavailable even though
 * skins exist.
 */
fun shouldShowDanmakuSkinRow(
    skins: Map<String, DanmakuSkin>,
    benefitAuthorityAvailable: Boolean,
): Boolean = skins.isNotEmpty() && benefitAuthorityAvailable

/**
 * Maps each skin one to one, in collection order, using the same benefit key that the send guard
 * uses.
 */
fun danmakuSkinOptions(
    skins: Collection<DanmakuSkin>,
    hasBenefit: (String) -> Boolean,
    badgeOf: (DanmakuSkin) -> BenefitBadge,
    expireAtOf: (String) -> Long?,
    atMs: Long?,
    memberLevelIdsOf: (DanmakuSkin) -> List<String>,
): List<DanmakuSkinOption> =
    skins
        .map { skin ->
            val key = danmakuSkinBenefitKey(skin)
            // An entitled skin gets an expiry lookup and no badge or member levels. An unentitled
            // skin gets a badge and member levels but no expiry.
            val entitled = hasBenefit(key)
            val expireAtMs = if (entitled) expireAtOf(key) else null
            val badge = if (entitled) null else badgeOf(skin)
            // expireText needs both expireAtMs and atMs. An option counts as an effect by its
            // resolved kind or by the "builtin-fx-" id prefix. effectId falls back to a built-in
            // lookup by id, and NONE maps to null.
            DanmakuSkinOption(
                id = skin.id,
                name = skin.name,
                previewUrl = skin.previewUrl,
                owned = entitled,
                badge = badge,
                benefitKey = key,
                expireAtMs = expireAtMs,
                expireText = expireAtMs?.let { expire -> atMs?.let { danmakuSkinExpireText(expire, it) } },
                isEffect = skin.resolvedKind == DanmakuSkinKind.Effect || skin.id.startsWith("builtin-fx-"),
                effect = skin.effect ?: DanmakuBuiltinEffects.effectOfId(skin.id).takeIf { it != DanmakuEffect.NONE }?.name,
                memberLevelIds = if (entitled) emptyList() else memberLevelIdsOf(skin),
            )
        }

/**
 * Skin sections come before effect sections, and empty groups are dropped. Only the first section
 * gets showNone, so the "none" tile appears once. For example, with only effects there is a single
 * "弹幕特效" section with showNone true.
 */
internal fun danmakuSkinSections(options: List<DanmakuSkinOption>): List<DanmakuSkinSection> {
    val effectOptions = options.filter { it.isEffect }
    val bodyOptions = options.filter { !it.isEffect }
    val sections =
        listOfNotNull(
            bodyOptions.takeIf { it.isNotEmpty() }?.let { "弹幕皮肤" to it },
            effectOptions.takeIf { it.isNotEmpty() }?.let { "弹幕特效" to it },
        )
    // With no options at all, one empty skin section still carries the "none" tile.
    if (sections.isEmpty()) return listOf(DanmakuSkinSection("弹幕皮肤", emptyList(), showNone = true))
    return sections.mapIndexed { index, (title, groupOptions) ->
        DanmakuSkinSection(title, groupOptions, showNone = index == 0)
    }
}

/**
 * 按 [overhang] 缩减上报的高度，内容仍按原尺寸摆放。
 */
fun Modifier.overhangBottom(overhang: Dp): Modifier {
    // A zero or negative overhang returns the modifier unchanged, adding no layout node.
    if (overhang <= 0.dp) return this
    return this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // For example, a 60px-tall child with a 20px overhang reports 40px. The result is clamped
        // at 0, and placing the child at 0,0 lets its bottom draw past the reported bounds into
        // the following spacing.
        val reportedHeight = (placeable.height - overhang.roundToPx()).coerceAtLeast(0)
        layout(placeable.width, reportedHeight) {
            placeable.place(0, 0)
        }
    }
}

/**
 * null stands for the "none" tile and always comes first when present.
 */
internal fun danmakuSkinRowItems(section: DanmakuSkinSection): List<DanmakuSkinOption?> = if (section.showNone) listOf(null) + section.options else section.options

/**
 * Each section gets its own list tag, derived from its title.
 */
fun danmakuSkinRowListTag(title: String) = "danmaku_skin_row_list_$title"

/**
 * Clamps the label space to [0, rowSpacing - 8dp] so at least 8dp of spacing stays clear. For
 * example, an 18dp label with 24dp spacing gives 16dp, and 6dp spacing gives 0.
 */
fun danmakuSkinRowOverhang(
    estimatedLabelLine: Dp,
    rowSpacing: Dp,
) = estimatedLabelLine.coerceIn(0.dp, (rowSpacing - DANMAKU_SKIN_OVERHANG_MIN_CLEAR).coerceAtLeast(0.dp))

/**
 * A row holding only the "none" tile reserves no label line.
 */
fun danmakuSkinRowReservesLabel(items: List<DanmakuSkinOption?>) = items.any { it != null }

/**
 * A null selection finds the "none" tile's index, or -1 without one. Otherwise it finds the first
 * matching id, or -1 when absent.
 */
fun danmakuSkinRowSelectedIndex(
    items: List<DanmakuSkinOption?>,
    selectedId: String?,
) = if (selectedId == null) items.indexOf(null) else items.indexOfFirst { it?.id == selectedId }

/**
 * canScrollForward is read inside the layer and draw blocks, so scroll changes re-run those blocks
 * rather than recomposing.
 */
private fun Modifier.endFadingEdge(
    state: LazyListState,
    fade: Dp,
) = danmakuEndFadingEdge(
    canScrollForward = { state.canScrollForward },
    fade = fade,
)

/**
 * Renders each section of the options as its own row and forwards resolved picks to onPick.
 */
@Composable
fun DanmakuSkinPickerRow(
    options: List<DanmakuSkinOption>,
    selectedDanmakuSkinId: String?,
    onPick: (DanmakuSkinPick) -> Unit,
    modifier: Modifier = Modifier,
    sendPanelRowMetrics: SendPanelRowMetrics? = null,
) {
    // paddings.colossal is both the column spacing here and the rowSpacing passed to the overhang
    // in each section row. The 8dp clearance only holds while these match.
    val paddings = MyukoTheme.paddings
    // Without caller-supplied metrics, they are computed from the two fixed section titles.
    val metrics =
        sendPanelRowMetrics ?: rememberSendPanelRowMetrics(
            listOf("弹幕皮肤", "弹幕特效"),
        )

    Column(
        modifier =
            modifier
                .testTag("danmaku_skin_row"),
        verticalArrangement = Arrangement.spacedBy(paddings.colossal),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow danmakuSkinSections order: skins first, then effects.
        danmakuSkinSections(options).forEach { section ->
            DanmakuSkinSectionRow(section, selectedDanmakuSkinId, onPick, metrics)
        }
    }
}

@Composable
private fun DanmakuSkinSectionRow(
    section: DanmakuSkinSection,
    selectedDanmakuSkinId: String?,
    onPick: (DanmakuSkinPick) -> Unit,
    metrics: SendPanelRowMetrics,
) {
    val paddings = MyukoTheme.paddings
    // Items are recomputed only when the section changes.
    val renderItems =
        remember(section) {
            danmakuSkinRowItems(section)
        }
    val reservesLabel = remember(renderItems) { danmakuSkinRowReservesLabel(renderItems) }
    // The label space is the 2dp gap plus one labelSmall line, or 0 when the row has only the
    // "none" tile.
    val labelSpace = if (reservesLabel) DANMAKU_SKIN_LABEL_TOP + rememberDanmakuSkinLabelLine() else 0.dp
    val overhang = danmakuSkinRowOverhang(labelSpace, paddings.colossal)
    // At least 36dp, the tile height.
    val rowHeight = maxOf(metrics.lineHeight, 36.dp)
    DanmakuSendRowFrame(
        title = section.title,
        metrics = metrics,
        modifier = Modifier.overhangBottom(overhang),
        height = rowHeight,
    ) {
        val lazyState = rememberLazyListState()
        // Remembered without keys, so it is computed once per composition of this row. Later
        // selection changes do not trigger another scroll.
        val selectedIndex =
            remember {
                danmakuSkinRowSelectedIndex(renderItems, selectedDanmakuSkinId)
            }
        // 打开时已选项若不完整可见，滚动到该项。
        LaunchedEffect(lazyState) {
            if (selectedIndex > 0) {
                // Waits for the first layout whose item count covers the selected index.
                val layout =
                    snapshotFlow { lazyState.layoutInfo }
                        .first { it.totalItemsCount > selectedIndex }
                // The selected tile counts as visible only if it lies wholly inside the viewport.
                // A clipped or off-screen tile is scrolled to.
                val item = layout.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
                val visible =
                    item != null &&
                        item.offset >= layout.viewportStartOffset &&
                        item.offset + item.size <= layout.viewportEndOffset
                if (!visible && selectedIndex < layout.totalItemsCount) lazyState.scrollToItem(selectedIndex)
            }
        }
        val active = LocalDanmakuPreviewAnimate.current
        // Collected as state so pausing the lifecycle recomposes and stops tile animations.
        val resumed = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState().value.isAtLeast(Lifecycle.State.RESUMED)
        val scrolling = lazyState.isScrollInProgress
        // The minimum height fits a 36dp tile plus the label space.
        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp + labelSpace)
                    .endFadingEdge(lazyState, DANMAKU_SKIN_ROW_FADE)
                    .testTag(danmakuSkinRowListTag(section.title)),
            state = lazyState,
            horizontalArrangement = Arrangement.spacedBy(paddings.medium),
        ) {
            // Options are keyed by id. The "none" tile uses a fixed string key.
            itemsIndexed(
                items = renderItems,
                key = { _, option -> option?.id ?: "\u0000none" },
            ) { index, option ->
                val visible by remember(lazyState, index) {
                    derivedStateOf { lazyState.layoutInfo.visibleItemsInfo.any { it.index == index } }
                }
                // Unknown or null effectIds resolve to NONE. The "none" tile shows as selected
                // when selectedDanmakuSkinId is null, since null equals null.
                DanmakuSkinTile(
                    title = option?.name ?: "无",
                    category = section.title,
                    previewUrl = option?.previewUrl,
                    selected = option?.id == selectedDanmakuSkinId,
                    locked = option != null && !option.owned,
                    badge = option?.badge,
                    onClick = { onPick(pickDanmakuSkin(option, selectedDanmakuSkinId)) },
                    expireText = option?.expireText,
                    effect = enumValues<DanmakuEffect>().firstOrNull { it.name == option?.effect } ?: DanmakuEffect.NONE,
                    cornerText = option?.let { danmakuEffectCorner(it) },
                    animate = danmakuEffectTileAnimates(active, resumed, visible, scrolling),
                )
            }
        }
    }
}

/**
 * 64×36 磁贴：有预览图时铺图，否则显示名称。
 */
@Composable
private fun DanmakuSkinTile(
    title: String,
    category: String,
    previewUrl: String?,
    selected: Boolean,
    locked: Boolean,
    badge: BenefitBadge?,
    onClick: () -> Unit,
    expireText: String? = null,
    effect: DanmakuEffect = DanmakuEffect.NONE,
    cornerText: String? = null,
    animate: Boolean = false,
) {
    val colors = MyukoTheme.colorScheme
    // A null or blank previewUrl makes the tile text-only.
    val hasImage = !previewUrl.isNullOrBlank()
    val textOnly = !hasImage
    Column(
        modifier =
            Modifier
                .semantics {
                    // Locked tiles append "未拥有" to the spoken description.
                    contentDescription = if (locked) "$category $title 未拥有" else "$category $title"
                    this.selected = selected
                }.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onClick,
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 特效磁贴与普通磁贴使用不同底色。
        val hasEffect = effect != DanmakuEffect.NONE
        // Text-only tiles grow with their text from a 64×36 minimum. Image tiles are fixed at
        // 64×36.
        Box(
            modifier =
                (if (textOnly) Modifier.widthIn(min = 64.dp).heightIn(min = 36.dp) else Modifier.size(width = 64.dp, height = 36.dp))
                    .clip(MyukoTheme.shapes.small)
                    .background(if (hasEffect) EffectTileBg else colors.bgColorSecondaryContainer)
                    .then(if (selected) Modifier.border(1.dp, colors.brandColor, MyukoTheme.shapes.small) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // 预览模式下不加载图片。
            if (hasImage && !LocalInspectionMode.current) {
                // The image is cropped to fill the tile.
                val painter =
                    rememberAsyncImagePainter(
                        model = previewUrl,
                        loader = LocalImageLoader.current,
                        contentScale = ContentScale.Crop,
                    )
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (hasEffect) {
                // matchParentSize does not size the Box, so without this text an effect tile would
                // stay at its 64dp minimum whatever its title length.
                if (textOnly) {
                    // 透明文字只用于撑开磁贴宽度。
                    Text(
                        text = title,
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = TEXT_TILE_H_PADDING, vertical = 4.dp)
                                .clearAndSetSemantics { },
                        color = Color.Transparent,
                        softWrap = false,
                        maxLines = 1,
                        style = MyukoTheme.typography.labelLarge.copy(fontSize = EFFECT_PREVIEW_FONT_SIZE, lineHeight = EFFECT_PREVIEW_FONT_SIZE * 1.4f),
                    )
                }
                // Drawn over any image, filling the tile, in white on the dark effect background.
                DanmakuEffectPreviewText(
                    effect = effect,
                    text = title,
                    textColor = Color.White,
                    textSize = EFFECT_PREVIEW_FONT_SIZE,
                    animated = animate,
                    modifier =
                        Modifier
                            .matchParentSize()
                            .testTag("danmaku_fx_preview_$title")
                            .semantics {
                                set(DanmakuFxPreviewAnimatingKey, animate)
                            },
                )
            }
            // The plain name is drawn only on text-only tiles that are not effects.
            if (textOnly && !hasEffect) {
                Text(
                    text = title,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = TEXT_TILE_H_PADDING, vertical = 4.dp),
                    color = if (selected) colors.brandColor else colors.textAndIconColorAverage,
                    softWrap = false,
                    maxLines = 1,
                    style = MyukoTheme.typography.labelLarge,
                )
            }
            // The corner text is pinned to the tile's top end.
            if (cornerText != null) {
                Text(
                    text = cornerText,
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .background(Color(0xFFFFD54A), RoundedCornerShape(bottomStart = 4.dp))
                            .padding(horizontal = 3.dp)
                            .testTag("danmaku_fx_corner_$cornerText"),
                    color = Color(0xFF3B2A00),
                    style = MyukoTheme.typography.labelSmall.copy(fontSize = 8.sp, lineHeight = 10.sp),
                )
            }
            // The lock sits at the bottom end. It is tinted white on effect tiles because of their
            // dark background.
            if (locked) {
                Icon(
                    imageVector = AppIcons.lock,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(2.dp)
                            .size(12.dp),
                    tint = if (hasEffect) Color.White.copy(alpha = 0.85f) else colors.textAndIconColorAverage,
                )
            }
        }
        // The label line appears whenever previewUrl is non-null, including blank. In that case
        // textOnly is true and the placeholder below applies.
        if (previewUrl != null) {
        Box(
            modifier = Modifier.padding(top = DANMAKU_SKIN_LABEL_TOP).height(rememberDanmakuSkinLabelLine()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // A transparent sample of a long expiry text fixes the label width, so the visible
            // text does not change the tile column's width.
            if (textOnly) {
                // 透明占位文字撑出标签行宽度。
                Text(
                    text = "999 天后到期",
                    modifier = Modifier.clearAndSetSemantics { },
                    color = Color.Transparent,
                    softWrap = false,
                    maxLines = 1,
                    style = MyukoTheme.typography.labelSmall,
                )
            }
            // The sub text may be null, leaving only the reserved space.
            val sub = danmakuSkinTileSubText(textOnly, locked, badge, expireText, title)
            if (sub != null) {
                Text(
                    text = sub,
                    color = if (selected) colors.brandColor else colors.textAndIconColorAverage,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.labelSmall,
                )
            }
        }
        }
    }
}

/**
 * 磁贴下方的副标题：未拥有且有徽章时显示徽章文案，已拥有且有到期文案时显示到期文案，
 * 否则无预览图的磁贴不显示，有预览图的显示名称。
 */
private fun danmakuSkinTileSubText(
    textOnly: Boolean,
    locked: Boolean,
    badge: BenefitBadge?,
    expireText: String?,
    title: String,
): String? =
    when {
        // For example, an owned image tile with expiry text shows that text rather than its name.
        locked && badge != null -> badgeText(badge)
        !locked && expireText != null -> expireText
        textOnly -> null
        else -> title
    }

/**
 * 标签行高度：取 labelSmall 的行高，未指定时按字号的 1.4 倍估算。
 */
@Composable
fun rememberDanmakuSkinLabelLine(): Dp {
    val labelSmall = MyukoTheme.typography.labelSmall
    val density = LocalDensity.current
    // Recomputed only when the style or density changes.
    return remember(labelSmall, density) {
        // With no line height and no font size specified, the result is 0dp.
        val lineHeight = if (labelSmall.lineHeight.isSpecified) labelSmall.lineHeight else labelSmall.fontSize * 1.4f
        if (lineHeight.isSpecified) with(density) { lineHeight.toDp() } else 0.dp
    }
}

/**
 * 特效磁贴仅在允许预览、页面已恢复、磁贴可见且列表未在滚动时播放动画。
 */
fun danmakuEffectTileAnimates(
    enabled: Boolean,
    resumed: Boolean,
    visible: Boolean,
    scrolling: Boolean,
): Boolean = enabled && resumed && visible && !scrolling
