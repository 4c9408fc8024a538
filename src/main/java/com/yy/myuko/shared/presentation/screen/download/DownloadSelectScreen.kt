package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.check1
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.res.icon.DownloadList
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.presentation.res.icon.Check1
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeDisplayMode
import com.yy.myuko.shared.presentation.screen.episode.component.determineEpisodeDisplayModeByNames
import com.yy.myuko.shared.presentation.screen.episode.widget.NewVipBanner
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.DefaultToasts
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.fillMaxSize
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanel
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.LoginRequiredDialog
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.component.exchange.VipUnlockTopupPurchase
import com.yy.myuko.shared.presentation.component.exchange.rememberVipUnlockTopupPurchase
import androidx.compose.material3.CircularProgressIndicator
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.res.icon.check
import com.yy.myuko.shared.presentation.res.icon.closeCircle
import com.yy.myuko.shared.presentation.res.icon.Download3
import com.yy.myuko.shared.presentation.res.icon.Pause1
import com.yy.myuko.shared.presentation.res.icon.warning
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import com.yy.myuko.shared.presentation.membership.rememberEntryMembershipLabel
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.screen.episode.component.SortToggle
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption
import com.yy.myuko.shared.presentation.membership.displayMembershipLabel
import com.yy.myuko.shared.presentation.membership.rememberQualityMembershipLevel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.MemberAccessLabel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import androidx.compose.foundation.layout.ColumnScope
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.positionInRoot
import com.yy.myuko.shared.presentation.res.icon.arrowDownSmall
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/*
 * Draws the bottom bar of the download selection screen from a DownloadSelectState, reporting taps
 * outward only through onAction by way of the bottomBar* click helpers. Everything hinges on
 * state.isMultiSelect. In multi-select mode it shows a page toggle with optional quota text, a
 * submit button labelled with the selected count, and an optional limit hint. Otherwise it shows
 * the cache-list entry with its badge, followed by either a login prompt or the remaining-quota
 * line. The bar keeps no state of its own, so every visible change must come from a new state and
 * recomposition.
 */

/**
 * Stateless composable: it only reads state and forwards intents, so behaviour lives with whoever
 * handles DownloadSelectAction.
 */
@Composable
private fun DownloadBottomBar(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
) {
    // The page background sits on this outer column, so the divider and all content below it share
    // one surface.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // 视觉分隔线：0.5dp 边框色
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MyukoTheme.colorScheme.componentStroke,
        )
        // The system navigation-bar inset and the theme padding both add to the inner edge, so
        // content clears the gesture area and still keeps its own spacing; spacedBy(small)
        // separates the rows, hint and quota line.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // navigationBarsPadding 处理底部手势 / 按键栏避让
                    .navigationBarsPadding()
                    .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 第一行：仅多选模式展示——左侧为「全选」，右侧为「开始下载(n)」。
            if (state.isMultiSelect) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) measures the button first at its natural width and gives this
                    // toggle area the rest, so long quotaText cannot squeeze the button; semantics
                    // come only from bottomBarSelectSemantics, and a null interactionSource lets
                    // clickable manage its own.
                    Row(
                        modifier =
                            Modifier
                                .weight(1f)
                                .semantics { bottomBarSelectSemantics(state, this) }
                                .clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    enabled = true,
                                    onClick = { bottomBarToggleClick(onAction) },
                                ),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 全选态：check1 + 图标自带颜色
                        // 未全选态：circle + 禁用色
                        val checkIcon =
                            if (state.isCurrentPageFullySelected) {
                                // Chosen only when the current page is fully selected; a partial
                                // selection still shows the empty circle.
                                AppIcons.check1
                            } else {
                                AppIcons.circle(SolidColor(MyukoTheme.colorScheme.textAndIconColorDisabled))
                            }
                        // Unspecified makes Icon draw the vector's own colours with no tint, while
                        // the unselected state is forced to the disabled colour.
                        val checkTint =
                            if (state.isCurrentPageFullySelected) {
                                Color.Unspecified // 使用图标自带颜色
                            } else {
                                MyukoTheme.colorScheme.textAndIconColorDisabled
                            }
                        // No contentDescription here, so screen readers get the toggle's meaning
                        // only from the parent row's semantics block.
                        Icon(
                            imageVector = checkIcon,
                            contentDescription = null,
                            modifier = Modifier.size(MyukoTheme.paddings.huge),
                            tint = checkTint,
                        )
                        // Stacks the label above the optional quota text so the row's height grows
                        // only when quotaText is non-empty.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            SingleText(
                                text = "全选",
                                style = MyukoTheme.typography.bodyMedium,
                                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                            )
                            if (state.quotaText.isNotEmpty()) {
                                // 仅在 quotaText 非空时展示额度文案。
                                SingleText(
                                    text = state.quotaText,
                                    style = MyukoTheme.typography.labelSmall,
                                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                                )
                            }
                        }
                    }
                    // The count comes straight from selectedEpisodeNumbers; with episodes 3, 5 and
                    // 8 selected the label reads 开始下载(3).
                    val count = state.selectedEpisodeNumbers.size
                    // Enabled needs at least one selection and no submit in flight; while
                    // isSubmittingDownload is true the button shows loading and stays disabled, so
                    // repeated taps do not reach bottomBarSubmitClick.
                    UniversalButton(
                        text = "开始下载($count)",
                        enabled = state.selectedEpisodeNumbers.isNotEmpty() && !state.isSubmittingDownload,
                        modifier = Modifier.testTag("batch_download_button"),
                        isLoading = state.isSubmittingDownload,
                        shape = MyukoTheme.shapes.full,
                        contentPadding = PaddingValues(
                            horizontal = MyukoTheme.paddings.extraLarge,
                            vertical = MyukoTheme.paddings.mediumLarge,
                        ),
                        onClick = { bottomBarSubmitClick(onAction) },
                    )
                }
                // 选择上限提示，仅在有提示文案时展示。
                state.selectionLimitHint?.let { hint ->
                    InlineHelperText(
                        text = hint,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // 第二行：进入多选前的常态入口。
            if (!state.isMultiSelect) {
                // Not weighted, so the clickable area is only as wide as the icon, label and
                // badge, centred by the parent column.
                Row(
                    modifier =
                        Modifier
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                enabled = true,
                                onClick = { bottomBarSelectAllClick(onAction) },
                            ),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        // 常驻入口，警告色图标
                        imageVector = AppIcons.DownloadList,
                        contentDescription = null,
                        modifier = Modifier.size(MyukoTheme.paddings.huge),
                        tint = MyukoTheme.colorScheme.warningColor,
                    )
                    SingleText(
                        text = "查看缓存列表",
                        style = MyukoTheme.typography.bodyMedium,
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    )
                    // Only positive counts show the badge; zero hides it, and a count of 4 renders
                    // the text 4.
                    if (state.cachingBadgeCount > 0) {
                        // 角标：错误色背景 / 反色文字
                        Badge(
                            containerColor = MyukoTheme.colorScheme.errorColor,
                            contentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                        ) {
                            SingleText(
                                text = state.cachingBadgeCount.toString(),
                            )
                        }
                    }
                }
            }
            // 非多选时展示额度状态：未登录提示登录，已登录且额度有限时展示剩余免费次数。
            val quota = state.quota
            // The quota section appears only outside multi-select; the logged-out prompt takes
            // precedence, and a logged-in user with a null or unlimited quota sees nothing here.
            // Reading state.quota once into a local makes the null check and the later reads use
            // the same value.
            if (!state.isMultiSelect) {
                if (!state.isLoggedIn) {
                    SingleText(
                        text = "登录后即可下载剧集",
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                } else if (quota != null && !quota.isUnlimited) {
                    // For example, remaining 2 with isLowRemaining true shows the 2 in the warning
                    // colour, and the same count with isLowRemaining false shows it in the success
                    // colour; the threshold itself is decided by the quota object.
                    val remaining = quota.remaining
                    // 剩余较少时用警告色，否则用成功色
                    val emphasisColor =
                        if (quota.isLowRemaining) {
                            MyukoTheme.colorScheme.warningColor
                        } else {
                            MyukoTheme.colorScheme.successColor
                        }
                    SingleText(
                        text =
                            buildAnnotatedString {
                                append("今日剩余免费下载次数：")
                                // The span covers only the appended number; the surrounding text
                                // keeps the secondary colour passed to SingleText.
                                withStyle(style = SpanStyle(color = emphasisColor, fontWeight = FontWeight.Medium)) {
                                    append(remaining.toString())
                                }
                                append(" 次")
                            },
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                }
            }
        }
    }
}

/*
 * Renders the download selection screen's bottom action bar and its per-episode cells. The bar
 * reads a DownloadSelectState and reports every tap as a DownloadSelectAction through onAction, so
 * state changes happen only where those actions are handled. Each cell works out its colors, font
 * weight, semantics and overlays from the episode item, its download status and the selection
 * flags passed in. Cells pass taps to onClick without checking availability. The compact flag
 * switches a cell between a centered one-line name with corner overlays and a full row with
 * indicators, a wrapped name and a trailing VIP label.
 */

/**
 * Draws one episode cell from two derived flags: highlight, meaning selected or any status other
 * than None, and unavailability, meaning a source problem or forceDisabled.
 */
@Composable
private fun DownloadEpisodeCell(
    item: DownloadEpisodeUiItem,
    status: EpisodeDownloadStatus,
    selectable: Boolean,
    selected: Boolean,
    compact: Boolean,
    forceDisabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 选中由品牌色高亮态体现。
    val isNotCached = status == EpisodeDownloadStatus.None.INSTANCE
    // The source counts as unavailable if any one of these holds: sourceAvailable is false, a
    // rejectionReason is set, or ijkUnsupported is true.
    val isSourceUnavailable = !(item.sourceAvailable &&
        item.rejectionReason == null &&
        !item.ijkUnsupported)
    // forceDisabled only dims colors, because the status indicators below still receive
    // isSourceUnavailable, so a force-disabled episode with a usable source keeps its normal
    // status icon.
    val isUnavailable = isSourceUnavailable || forceDisabled
    // 已选(未缓存) 与 已缓存 统一高亮，仅未选且未缓存为默认态。
    val isHighlighted = selected || !isNotCached

    // Highlight takes priority for the background, so a cached episode with an unavailable source
    // still gets brandColorContainer, while an unselected, uncached, unavailable one gets the
    // secondary page color at 60% alpha.
    val containerColor = when {
        isHighlighted -> MyukoTheme.colorScheme.brandColorContainer
        !isUnavailable -> MyukoTheme.colorScheme.bgColorSecondaryPage
        else -> MyukoTheme.colorScheme.bgColorSecondaryPage.copy(alpha = 0.6f)
    }
    // Unavailability takes priority for text and icons, the reverse of the background order, so
    // that cached but unavailable episode pairs a brand background with disabled-colored text.
    val contentColor = when {
        isUnavailable -> MyukoTheme.colorScheme.textAndIconColorDisabled
        isHighlighted -> MyukoTheme.colorScheme.brandColor
        else -> MyukoTheme.colorScheme.textAndIconColorPrimary
    }
    // The 1dp border is always drawn but stays transparent unless the cell is highlighted.
    val borderColor = if (isHighlighted) MyukoTheme.colorScheme.brandColor else Color.Transparent
    // 记住语义 lambda，状态不变时复用同一实例。
    val cellSemantics: SemanticsPropertyReceiver.() -> Unit = remember(selectable, selected, item, status) {
        {
            // Selectable cells are announced as checkboxes and all others as buttons, and both
            // carry the selected flag.
            role = if (selectable) Role.Checkbox else Role.Button
            this.selected = selected
            contentDescription = buildEpisodeDescription(item, status, selected)
        }
    }
    // The cell is clipped to the small shape before the background and border are applied, so both
    // follow its rounded outline, and the click indication is the focus-ring-only one from
    // LocalFocusRingOnlyIndication.
    Box(
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .background(containerColor)
            .border(1.dp, borderColor, MyukoTheme.shapes.small)
            .semantics(properties = cellSemantics)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick,
                onClickLabel = null,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The compact layout shows only the centered one-line name here and adds its indicators as
        // corner overlays further down.
        if (compact) {
            SingleText(
                text = item.name, color = contentColor,
                style = MyukoTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.Center).padding(
                    horizontal = MyukoTheme.paddings.small, vertical = MyukoTheme.paddings.huge
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (isHighlighted) FontWeight.Medium else FontWeight.Normal
            )
        } else {
            // The full layout puts the selection indicator, status indicator, name and VIP label
            // in one row, and the name's weight 1f lets it take the remaining width.
            Row(
                modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth().padding(
                    horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.mediumLarge
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)
            ) {
                // The selection indicator appears only for selectable cells, so non-selectable
                // rows begin with the status indicator.
                if (selectable) {
                    EpisodeSelectionIndicator(isSelected = selected)
                }
                // This indicator is passed isSourceUnavailable, not isUnavailable.
                DownloadStatusIndicator(status = status, noSource = isSourceUnavailable)
                SingleText(
                    text = item.name, color = contentColor,
                    style = MyukoTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f), maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (isHighlighted) FontWeight.Medium else FontWeight.Normal
                )
                // In the full layout the VIP label trails the name.
                if (item.isVip) EpisodeVipLabel()
            }
        }

        // In compact mode the status indicator sits in the bottom-end corner with extraSmall
        // insets.
        if (compact) {
            DownloadStatusIndicator(
                status = status, noSource = isSourceUnavailable,
                modifier = Modifier.align(Alignment.BottomEnd).padding(
                    start = 0.dp, top = 0.dp, end = MyukoTheme.paddings.extraSmall,
                    bottom = MyukoTheme.paddings.extraSmall
                )
            )
        }

        // 紧凑模式下选中时在右下角显示 ✓。
        if (selectable && compact && selected) {
            // Uses the same corner and padding as the compact status indicator, and because it is
            // declared later in the Box it is drawn on top of it.
            Icon(
                imageVector = AppIcons.check1,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(
                    start = 0.dp, top = 0.dp, end = MyukoTheme.paddings.extraSmall,
                    bottom = MyukoTheme.paddings.extraSmall
                ).size(MyukoTheme.paddings.huge),
                tint = Color.Unspecified,
            )
        }
        // In compact mode the VIP label moves to the top-end corner instead of trailing the name.
        if (item.isVip && compact) {
            EpisodeVipLabel(modifier = Modifier.align(Alignment.TopEnd))
        }
    }
}

/*
 * Renders the download-select screen's episodes as either an adaptive grid or a single-column
 * list. Both are driven by the same DownloadSelectState and report user intent through onAction.
 * Each layout keeps a map from episode number to that cell's bounds in root coordinates, filled by
 * every cell's onGloballyPositioned callback. The dragSelectEpisodes modifier reads this map to
 * turn a drag into an UpdateEpisodeSelectionRange action, while taps go through
 * dispatchEpisodeClick. The map is recreated whenever visibleEpisodes changes, so bounds recorded
 * for an earlier episode set are discarded.
 */

// ── Episode Grid ──────────────────────────────────────────────────────────────

@Composable
private fun DownloadEpisodeGrid(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bounds of each visible episode in root coordinates, used for drag selection.
    val episodeBounds = remember(state.visibleEpisodes) { mutableStateMapOf<Int, Rect>() }
    // The drag modifier sits on the grid itself so one gesture can sweep across many cells, and it
    // is enabled only in multi-select mode. Adaptive columns fit as many cells of at least
    // EpisodeGridCellMinSize as the width allows; ignoring spacing, a 400dp width gives five 80dp
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = EpisodeGridCellMinSize),
        modifier = modifier.fillMaxWidth().dragSelectEpisodes(
            enabled = state.isMultiSelect,
            rects = episodeBounds,
            selectedEpisodes = state.selectedEpisodeNumbers,
            onDragSelect = remember(onAction) {
                { start, end, selected ->
                    onAction(DownloadSelectAction.UpdateEpisodeSelectionRange(start, end, selected))
                }
            },
        ),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Each cell writes its bounds under its episode number, so two items with the same episode
        // number would share one map entry. Entries are never removed here, so cells scrolled out
        // of view keep their last recorded bounds until the map is recreated. The click lambda is
        // keyed on the whole state, so it is rebuilt whenever any part of the state changes.
        distinctItems(
            items = state.visibleEpisodes,
            key = { item: DownloadEpisodeUiItem -> item.episodeNumber },
        ) { episode ->
            DownloadEpisodeCell(
                item = episode,
                status = state.getEpisodeStatus(episode.episodeNumber),
                selectable = state.isMultiSelect,
                selected = state.selectedEpisodeNumbers.contains(episode.episodeNumber),
                compact = true,
                forceDisabled = state.isCappedBySelectionLimit(episode.episodeNumber),
                onClick = remember(state, episode, onAction) {
                    { dispatchEpisodeClick(state, episode, onAction) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minWidth = 48.dp, maxWidth = 160.dp)
                    .testTag("download_episode_${episode.episodeNumber}")
                    .onGloballyPositioned { coordinates ->
                        episodeBounds[episode.episodeNumber] = coordinates.boundsInRoot()
                    },
            )
        }
    }
}

// ── Episode List ──────────────────────────────────────────────────────────────

@Composable
private fun DownloadEpisodeList(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bounds of each visible episode in root coordinates, used for drag selection.
    val episodeBounds = remember(state.visibleEpisodes) { mutableStateMapOf<Int, Rect>() }
    // Same wiring as the grid: one drag modifier on the container and a bounds map rebuilt with
    // visibleEpisodes. It sets no horizontal arrangement because there is only one column.
    LazyColumn(
        modifier = modifier.fillMaxWidth().dragSelectEpisodes(
            enabled = state.isMultiSelect,
            rects = episodeBounds,
            selectedEpisodes = state.selectedEpisodeNumbers,
            onDragSelect = remember(onAction) {
                { start, end, selected ->
                    onAction(DownloadSelectAction.UpdateEpisodeSelectionRange(start, end, selected))
                }
            },
        ),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // List cells pass isGridLayout false and span the full width with no size clamp, unlike
        // grid cells, which are held between 48dp and 160dp wide inside their column.
        distinctItems(
            items = state.visibleEpisodes,
            key = { item: DownloadEpisodeUiItem -> item.episodeNumber },
        ) { episode ->
            DownloadEpisodeCell(
                item = episode,
                status = state.getEpisodeStatus(episode.episodeNumber),
                selectable = state.isMultiSelect,
                selected = state.selectedEpisodeNumbers.contains(episode.episodeNumber),
                compact = false,
                forceDisabled = state.isCappedBySelectionLimit(episode.episodeNumber),
                onClick = remember(state, episode, onAction) {
                    { dispatchEpisodeClick(state, episode, onAction) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("download_episode_${episode.episodeNumber}")
                    .onGloballyPositioned { coordinates ->
                        episodeBounds[episode.episodeNumber] = coordinates.boundsInRoot()
                    },
            )
        }
    }
}

/**
 * The adaptive grid's minimum column width. It sits inside the 48–160dp range that sizeIn allows
 * each grid cell.
 */
private val EpisodeGridCellMinSize = 72.dp

/*
 * Lays out the download page body as a vertical column built only from DownloadSelectState, and
 * sends every user event to onAction as a DownloadSelectAction. The banner slot prefers the
 * active-benefit banner over the guide banner. The range bar appears only when there are several
 * pages. The episode area fills the remaining height with an empty message, a grid or a list.
 */

/** Source bar, benefit banner, episode range bar and the episode list or grid of the download page. */
@Composable
private fun DownloadPageBody(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        SourceBar(state, onAction)
        // The active-benefit flag is checked first, so it wins when both flags are set; when both
        // are false, no banner is shown.
        if (state.showBenefitActive) {
            DownloadBenefitActiveBanner()
        } else if (state.showBenefitGuide) {
            // Tapping the guide banner only requests the quota-exhausted sheet; the sheet itself
            // is not opened here.
            NewVipBanner(
                onWatchAdClick = { onAction(DownloadSelectAction.ShowQuotaExhaustedSheet) },
                title = "观看视频 领取更多下载次数",
                subtitle = "每日可领取次数有限，先到先得～",
                shape = MyukoTheme.shapes.smallMedium,
            )
        }
        // With zero or one page there is nothing to pick, so the range bar is hidden.
        if (state.episodePages.size > 1) {
            EpisodeRangeBar(
                state.episodePages,
                state.selectedPageIndex,
                state.isEpisodeDesc,
                { onAction(DownloadSelectAction.ToggleEpisodeSort) },
                { pageIndex ->
                    onAction(DownloadSelectAction.SelectEpisodePage(pageIndex))
                },
            )
        }
        // Keyed on visibleEpisodes, the mode is recomputed only when that list changes, not when
        // other state fields change.
        val displayMode = remember(state.visibleEpisodes) {
            determineEpisodeDisplayModeByNames(state.visibleEpisodes.map { it.name })
        }
        when {
            // Emptiness is tested before the display mode, so an empty list always shows the
            // placeholder whatever the mode.
            state.visibleEpisodes.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    SingleText(
                        text = "暂无可下载剧集",
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                }
            }

            // weight(1f) lets the episode area take whatever column height the bars and banner
            // leave.
            displayMode == EpisodeDisplayMode.Grid -> {
                DownloadEpisodeGrid(
                    state,
                    onAction,
                    Modifier.weight(1f),
                )
            }

            else -> {
                // Any mode other than Grid falls through to the list.
                DownloadEpisodeList(
                    state,
                    onAction,
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/*
 * Wires a view model to the composable content of the download-selection screen. State flows from
 * the model into the content, and user input flows back to model.invoke as DownloadSelectAction
 * values. One-off side effects are turned into toasts or into the navigation callbacks supplied by
 * the caller. A top-up purchase helper is built from the state's SKU list and reports its outcomes
 * back to the model as actions.
 */

// Screen entry: creates the view model, collects its state and side effects, and hands the
// top-up purchase flow and the state to the content.
@Composable
public fun DownloadSelectScreen(
    bookId: Long,
    onBack: () -> Unit,
    bookName: String = "",
    onNavigateToCacheList: () -> Unit = {},
    onNavigateToWelfare: () -> Unit = {},
    onNavigateToEpisode: (Int) -> Unit = {},
    toLogin: () -> Unit = {},
    onSheetDismiss: (() -> Unit)? = null,
    model: DownloadSelectViewModel = viewModel { DownloadSelectViewModel(bookId, bookName) }
) {
  val state by model.stateCollectAsStateWithLifecycle()

  val toaster: Toaster = LocalToaster.current

  val context: Context = LocalContext.current

  model.collectSideEffects { effect ->
    when (effect) {
      is DownloadSelectEffect.ShowMessage -> toaster.show(effect.message)
      is DownloadSelectEffect.ShowSuccess -> toaster.show(DefaultToasts.success(effect.message))
      is DownloadSelectEffect.ShowServerReason -> toaster.show(effect.message)
      DownloadSelectEffect.NavigateBack -> onBack()
      DownloadSelectEffect.NavigateToCacheList -> onNavigateToCacheList()
      DownloadSelectEffect.NavigateToWelfare -> onNavigateToWelfare()
      DownloadSelectEffect.NavigateToLogin -> toLogin()
      is DownloadSelectEffect.NavigateToEpisode -> onNavigateToEpisode(effect.episodeNum)
      DownloadSelectEffect.RequestNotificationPermission -> requestDownloadNotificationPermission(context)
    }
  }

  val downloadTopupSkus: List<BenefitSku> = state.downloadTopupSkus.orEmpty()

  // Dismissing the quota-exhausted sheet sends two actions in this order: the dismiss first, then
  // NavigateToWelfare. remember(model) keeps the same lambda across recompositions until the model
  // changes.
  val onDismissSheet: () -> Unit = remember(model) {
    fun() {
      model.invoke(DownloadSelectAction.DismissQuotaExhaustedSheet)
      model.invoke(DownloadSelectAction.NavigateToWelfare)
    }
  }

  val onPrivilegeGranted: () -> Unit = remember(model) {
    fun() {
      model.invoke(DownloadSelectAction.PrivilegeGranted)
    }
  }

  // The helper is rebuilt from the latest SKU list on each recomposition where state changes.
  val purchase: VipUnlockTopupPurchase = rememberVipUnlockTopupPurchase(
      downloadTopupSkus,
      onDismissSheet,
      onPrivilegeGranted
  )

  val onAction: (DownloadSelectAction) -> Unit = remember(model) {
    fun(`it`: DownloadSelectAction) {
      model.invoke(`it`)
    }
  }

  // onSheetDismiss is passed through unchanged and is null by default.
  DownloadSelectScreenContent(state, onAction, purchase, onSheetDismiss)
}

/**
 * The page: title bar with the multi-select toggle, the episode body (loading, load failure or
 * the page body), the bottom bar, and the sheets and dialogs the state asks for. Back goes to
 * [onSheetDismiss] when the page is hosted as a sheet.
 */
@Composable
internal fun DownloadSelectScreenContent(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    purchase: VipUnlockTopupPurchase?,
    onSheetDismiss: (() -> Unit)?,
) {
    val onBack = {
        if (onSheetDismiss != null && !state.isSubmittingDownload) onSheetDismiss() else navigateBack(state, onAction)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        NavBar(
            title = state.videoTitle.ifBlank { "选择下载剧集" },
            onBack = onBack,
            rightContent = { DownloadSelectTopBarAction(state, onAction) },
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            when {
                state.isLoading && state.episodes.isEmpty() -> PageLoadingIndicator()
                state.isEpisodeLoadFailed && state.episodes.isEmpty() ->
                    StatusPlaceholder(
                        state = StatusState.Error(
                            onRetry = { retryEpisodeLoad(onAction) },
                            message = "登录后即可下载剧集".takeIf { !state.isLoggedIn },
                        ),
                    )
                else -> DownloadPageBody(state, onAction, Modifier.fillMaxSize())
            }
        }
        DownloadBottomBar(state, onAction)
    }

    VerticalPlaySourcePanel(
        visible = state.showPlaySourcePanel,
        items = state.playSourceSheetItems,
        selectedCode = state.selectedSourceCode,
        onDismissRequest = { togglePlaySourcePanel(onAction) },
        onSelectPlayer = { code -> selectPlaySource(onAction, code) },
    )
    state.qualitySheet?.let { sheet ->
        QualitySelectSheet(
            state = sheet,
            onDismiss = { dismissQualitySheet(onAction) },
            onSelect = { quality -> confirmQualityInSheet(onAction, quality) },
            onAction = { retryQualityLoad(onAction) },
        )
    }
    if (state.showQuotaExhaustedSheet) {
        DownloadQuotaSheet(state, onAction, purchase)
    }
    if (state.showLoginRequiredSheet) {
        LoginRequiredDialog(
            message = "登录后即可下载剧集",
            onConfirm = { goToLogin(onAction) },
            onDismiss = { dismissLoginRequiredSheet(onAction) },
        )
    }
    ConfirmDialog(
        visible = state.incompleteRedownloadEpisode != null,
        message = "该集缓存不完整，是否重新下载？",
        onDismiss = { dismissIncompleteRedownload(onAction) },
        onConfirm = { confirmIncompleteRedownload(onAction) },
    )
    DownloadRetryChargeConfirmDialog(
        visible = state.failedRetryConfirmEpisode != null,
        onCancel = { dismissFailedRetryCharge(onAction) },
        onConfirm = { confirmFailedRetryCharge(onAction) },
    )
}

/**
 * The quota sheet: why it opened, the watch-ad entry when ads can reward, the download top-up
 * cards when there are any, and the way to the welfare page.
 */
@Composable
private fun DownloadQuotaSheet(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    purchase: VipUnlockTopupPurchase?,
) {
    VerticalPanelSheet(
        true,
        onDismissRequest = { dismissQuotaExhaustedSheet(onAction) },
        containerColor = MyukoTheme.colorScheme.bgColorPage,
    ) { _ ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge)
                .padding(bottom = MyukoTheme.paddings.extraMassive),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            SingleText(
                text = when (state.quotaSheetReason) {
                    DownloadQuotaSheetReason.Exhausted -> "今日免费下载次数已用完"
                    DownloadQuotaSheetReason.ClaimMore -> "领取更多下载次数"
                },
                style = MyukoTheme.typography.titleMedium,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
            )
            if (state.isRewardedAdAvailable) {
                UniversalButton(
                    text = "观看视频 领取下载次数",
                    modifier = Modifier.fillMaxWidth(),
                    shape = MyukoTheme.shapes.full,
                    onClick = { watchAdForPrivilege(onAction) },
                )
            }
            purchase?.skus?.forEach { sku ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = { buyBenefitSku(purchase, sku) },
                        )
                        .padding(vertical = MyukoTheme.paddings.medium),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SingleText(
                        text = sku.displayName,
                        style = MyukoTheme.typography.bodyMedium,
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    )
                    SingleText(
                        text = "${sku.coinPrice ?: sku.priceMonthlyCoin} 金币",
                        style = MyukoTheme.typography.bodyMedium,
                        color = MyukoTheme.colorScheme.brandColor,
                    )
                }
            }
            SingleText(
                text = "去福利中心做任务",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = { dismissQuotaAndNavigateToWelfare(onAction) },
                ),
                style = MyukoTheme.typography.bodyMedium,
                color = MyukoTheme.colorScheme.textAndIconColorBrand,
            )
        }
    }
}

/*
 * Maps the download-selection screen's user gestures to `DownloadSelectAction` values and draws
 * the top-bar toggle and each episode's download-status badge. Every private helper only forwards
 * one action, or a fixed sequence of actions, to `onAction`, so all state changes happen in
 * whatever handles those actions. The composables only read `DownloadSelectState` or
 * `EpisodeDownloadStatus` and never change them. `isSubmittingDownload` gates both back navigation
 * and the multi-select toggle, so neither can send an action while a submission is in progress.
 */

/**
 * While a download is being submitted, the back request is dropped without any feedback, and
 * nothing is queued for later.
 */
private fun navigateBack(state: DownloadSelectState, onAction: (DownloadSelectAction) -> Unit) {
    // 提交下载期间不允许返回。
    if (!state.isSubmittingDownload) {
        onAction(DownloadSelectAction.NavigateBack)
    }
}

/**
 * Draws the multi-select toggle text for the top bar; its disabled look comes from the state
 * alone, not from an `enabled` flag.
 */
@Composable
private fun DownloadSelectTopBarAction(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
) {
    // While episodes are loading or the list is empty, nothing is composed, so the toggle takes up
    // no space.
    if (!state.isLoading && state.displayEpisodes.isNotEmpty()) {
        // The label shows the action a tap will take: while multi-select is on it reads as cancel,
        // and otherwise it offers multi-select.
        val text = if (state.isMultiSelect) "取消" else "多选"
        val color = if (state.isSubmittingDownload) {
            MyukoTheme.colorScheme.textAndIconColorDisabled
        } else {
            MyukoTheme.colorScheme.brandColor
        }
        // While submitting, a bare `Modifier` replaces `clickable`, so the text cannot be tapped;
        // together with the greyed colour, this makes it look and act disabled.
        val clickModifier = if (state.isSubmittingDownload) {
            Modifier
        } else {
            // With `interactionSource` set to null and the focus-ring-only indication, a tap shows
            // no ripple, and only keyboard or D-pad focus is drawn.
            Modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = { toggleMultiSelect(onAction) },
            )
        }
        SingleText(
            text = text,
            modifier = Modifier.then(clickModifier).padding(
                horizontal = MyukoTheme.paddings.small,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
            color = color,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

private fun bottomBarSelectSemantics(state: DownloadSelectState, receiver: SemanticsPropertyReceiver) {
    receiver.role = Role.Checkbox
    receiver.selected = state.isCurrentPageFullySelected
    receiver.contentDescription = "全选"
}

private fun bottomBarToggleClick(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ToggleSelectAll)
}

private fun bottomBarSubmitClick(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.RequestBatchDownload)
}

private fun bottomBarSelectAllClick(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.NavigateToCacheList)
}

private fun toggleMultiSelect(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ToggleMultiSelect)
}

private fun retryEpisodeLoad(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.RetryEpisodeLoad)
}

private fun togglePlaySourcePanel(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.TogglePlaySourcePanel)
}

private fun dismissQualitySheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissQualitySheet)
}

private fun confirmQualityInSheet(onAction: (DownloadSelectAction) -> Unit, quality: VideoQuality) {
    onAction(DownloadSelectAction.ConfirmQualityInSheet(quality))
}

private fun retryQualityLoad(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.RetryQualityLoad)
}

private fun dismissLoginRequiredSheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissLoginRequiredSheet)
}

private fun goToLogin(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.GoToLogin)
}

private fun dismissIncompleteRedownload(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissIncompleteRedownload)
}

private fun confirmIncompleteRedownload(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ConfirmIncompleteRedownload)
}

private fun dismissFailedRetryCharge(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissFailedRetryCharge)
}

private fun confirmFailedRetryCharge(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.ConfirmFailedRetryCharge)
}

private fun selectPlaySource(onAction: (DownloadSelectAction) -> Unit, source: String) {
    onAction(DownloadSelectAction.SelectPlaySource(source))
}

/**
 * `onDismissed` runs right after the dismiss action is sent, on the same call, whatever the
 * handler did with that action.
 */
private fun dismissQuotaExhaustedAndRun(
    onAction: (DownloadSelectAction) -> Unit,
    onDismissed: () -> Unit,
) {
    // 关闭面板后执行回调。
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
    onDismissed()
}

private fun dismissQuotaExhaustedSheet(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
}

private fun watchAdForPrivilege(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.WatchAdForPrivilege)
}

private fun privilegeGranted(onAction: (DownloadSelectAction) -> Unit) {
    onAction(DownloadSelectAction.PrivilegeGranted)
}

/**
 * The sheet-dismiss action is always sent before the navigation action, so the handler sees the
 * sheet close before the move to the welfare page.
 */
private fun dismissQuotaAndNavigateToWelfare(onAction: (DownloadSelectAction) -> Unit) {
    // 关闭面板后跳转到福利页。
    onAction(DownloadSelectAction.DismissQuotaExhaustedSheet)
    onAction(DownloadSelectAction.NavigateToWelfare)
}

/**
 * If `purchase` is null, or if it gives no buy callback, the tap does nothing.
 */
private fun buyBenefitSku(purchase: VipUnlockTopupPurchase?, sku: BenefitSku) {
    purchase?.onBuySku?.invoke(sku)
}

/**
 * Draws a 14dp badge for one episode; the only exceptions are `Incomplete`, which uses a smaller
 * 12dp icon plus a text label, and `None`, which draws nothing. The `when` covers every status, so
 * adding a new status means adding a branch here.
 */
@Composable
private fun DownloadStatusIndicator(
    status: EpisodeDownloadStatus,
    modifier: Modifier = Modifier,
    noSource: Boolean = false,
) {
    // 当前播放源无可用来源时优先展示，不再展示下载状态。
    if (noSource) {
        // This uses the same icon as `Failed`, but with the disabled tint, so that "no source" can
        // be told apart from a failed download.
        Icon(
            imageVector = AppIcons.closeCircle,
            contentDescription = "当前播放源无可用来源",
            modifier = modifier.size(14.dp),
            tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
        )
        // The early return means the episode's real download status is never shown while
        // `noSource` is true.
        return
    }
    when (status) {
        // Nothing is composed here, so the caller's `modifier` goes unused and no space is kept
        // for a badge.
        is EpisodeDownloadStatus.None -> Unit // 未下载不展示状态
        is EpisodeDownloadStatus.Downloaded -> {
            Icon(
                imageVector = AppIcons.check,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.brandColor,
            )
        }
        is EpisodeDownloadStatus.Incomplete -> {
            val color = MyukoTheme.colorScheme.warningColor
            // The caller's `modifier` goes on the `Row` rather than the icon, so its size or
            // padding applies to the icon and label together.
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = AppIcons.warning,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = color,
                )
                SingleText(
                    text = "部分缺失",
                    color = color,
                    style = MyukoTheme.typography.labelSmall,
                )
            }
        }
        is EpisodeDownloadStatus.Waiting -> {
            Icon(
                imageVector = AppIcons.Download3,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.brandColor,
            )
        }
        is EpisodeDownloadStatus.Paused -> {
            Icon(
                imageVector = AppIcons.Pause1,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.warningColor,
            )
        }
        is EpisodeDownloadStatus.Downloading -> {
            val progressColor = MyukoTheme.colorScheme.brandColor
            // `progress` is a lambda, so `downloadStatusProgress(status)` is read when the
            // indicator draws rather than during composition.
            CircularProgressIndicator(
                progress = { downloadStatusIndicatorProgress(status) },
                modifier = modifier.size(14.dp),
                color = progressColor,
                strokeWidth = 1.5.dp,
                trackColor = progressColor.copy(alpha = 0.2f),
            )
        }
        is EpisodeDownloadStatus.Failed -> {
            // A failed episode keeps the close icon in the error colour; this badge offers no
            // retry, since retry-charge choices go through the separate dismiss and confirm
            // actions above.
            Icon(
                imageVector = AppIcons.closeCircle,
                contentDescription = downloadStatusText(status),
                modifier = modifier.size(14.dp),
                tint = MyukoTheme.colorScheme.errorColor,
            )
        }
    }
}

/*
 * Private building blocks for a download selection screen: a scrollable row of episode range tabs
 * with a sort toggle, a check-or-circle selection mark, and a membership label badge. They hold no
 * state of their own. The expanded range, sort direction and selection all come in as parameters,
 * and taps are only reported back through callbacks, so the caller owns and updates that state.
 */

/**
 * Each inner list of ranges becomes one tab, and a tab's position in the list is the index passed
 * to onRangeSelected.
 */
@Composable
private fun EpisodeRangeBar(
    ranges: List<List<DownloadEpisodeUiItem>>,
    expandedRangeIndex: Int,
    reversed: Boolean,
    onToggleReversed: () -> Unit,
    onRangeSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the scrolling tabs only the width left after the toggle, so SortToggle
        // stays visible however many ranges there are.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraLarge),
            verticalAlignment = Alignment.Top,
        ) {
            // The label uses the smallest and largest episode numbers, not the first and last
            // items, so a range holding 12, 3 and 7 reads "3-12". An empty range is skipped but
            // still uses up its index, so later tabs keep indices that match ranges.
            ranges.forEachIndexed { index, range ->
                val start = range.minOfOrNull { it.episodeNumber } ?: return@forEachIndexed
                val end = range.maxOfOrNull { it.episodeNumber } ?: return@forEachIndexed
                SingleText(
                    text = "$start-$end",
                    style = MyukoTheme.typography.bodySmall,
                    color =
                        if (index == expandedRangeIndex) {
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorAverage
                        },
                    fontWeight = if (index == expandedRangeIndex) FontWeight.Medium else FontWeight.Normal,
                    modifier =
                        Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = { onRangeSelected(index) },
                        ),
                )
            }
        }
        SortToggle(
            descending = reversed,
            onToggle = onToggleReversed,
        )
    }
}

// Progress of a status that is known to be Downloading.
private fun downloadStatusIndicatorProgress(status: EpisodeDownloadStatus): Float =
    (status as EpisodeDownloadStatus.Downloading).progress

@Composable
private fun EpisodeSelectionIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The icon is decorative with no content description. Color.Unspecified leaves Check1 in its
    // own vector colors, while the unselected Circle is tinted with the disabled color.
    Icon(
        imageVector = if (isSelected) AppIcons.check1 else AppIcons.circle(SolidColor(MyukoTheme.colorScheme.textAndIconColorDisabled)),
        contentDescription = null,
        modifier = modifier.size(MyukoTheme.paddings.huge),
        tint =
            if (isSelected) {
                Color.Unspecified
            } else {
                MyukoTheme.colorScheme.textAndIconColorDisabled
            },
    )
}

@Composable
private fun EpisodeVipLabel(modifier: Modifier = Modifier) {
    // When rememberEntryMembershipLabel returns null the badge falls back to "VIP". The background
    // is applied before padding, so the container color also fills the horizontal padding.
    SingleText(
        text = rememberEntryMembershipLabel() ?: "VIP",
        style = MyukoTheme.typography.labelSmall,
        color = MyukoTheme.colorScheme.brandColor,
        modifier =
            modifier
                .background(
                    color = MyukoTheme.colorScheme.brandColorContainer,
                    shape = MyukoTheme.shapes.extraSmall,
                ).padding(horizontal = MyukoTheme.paddings.extraSmall),
    )
}

/*
 * Draws the quality picker used when choosing a download quality. QualityRow renders one
 * DownloadQualityOption as a tappable row, and QualitySelectSheet hosts the sheet content in a
 * VerticalPanelSheet. Selection, dismissal and the action are never handled here; they go back out
 * through the callbacks.
 */

/**
 * Marks the selected row with a leading check icon, brand-coloured medium-weight text and, for
 * VIP-only qualities, a membership label pushed to the trailing edge.
 */
@Composable
private fun QualityRow(
    option: DownloadQualityOption,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before padding, so the padded area is part of the tap target;
    // with a null interactionSource, the only visual feedback is the LocalFocusRingOnlyIndication
    // indication.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.huge,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap are emitted only when selected, so no space is reserved on other
        // rows and the selected row's text starts further right.
        if (isSelected) {
            // Color.Unspecified leaves the check vector untinted, drawn in its own colours.
            Icon(
                imageVector = AppIcons.check1,
                contentDescription = "当前清晰度",
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = Color.Unspecified,
            )
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        }

        SingleText(
            text = option.quality.display,
            style = MyukoTheme.typography.bodyMedium,
            color = if (isSelected) {
                MyukoTheme.colorScheme.brandColor
            } else {
                MyukoTheme.colorScheme.textAndIconColorPrimary
            },
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        )
        // This weighted spacer takes all leftover width, pushing the membership label to the end
        // of the row.
        Spacer(modifier = Modifier.weight(1f))
        if (option.quality.isVipOnly) {
            // Keeps a minimum gap from the text when the weighted spacer has shrunk to zero width.
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
            // The level comes from the quality code plus its explicit required level id; when no
            // level resolves, the null passes through as levelLabel.
            MemberAccessLabel(
                text = rememberQualityMembershipLevel(
                    qualityCode = option.quality.code,
                    explicitMinimumLevelId = option.quality.requiredLevelId,
                )?.displayMembershipLabel(),
            )
        }
    }
}

// ─────────────────────────────────────────────────
// Quality selection sheet
// ─────────────────────────────────────────────────

@Composable
private fun QualitySelectSheet(
    state: QualitySheetState,
    onDismiss: () -> Unit,
    onSelect: (VideoQuality) -> Unit,
    onAction: () -> Unit,
) {
    // The content lambda ignores the sheet's parameter and forwards state, onSelect and onAction
    // unchanged to qualitySelectSheetContent.
    VerticalPanelSheet(
        true,
        onDismissRequest = onDismiss,
        containerColor = MyukoTheme.colorScheme.bgColorPage,
    ) { _ ->
        qualitySelectSheetContent(
            state = state,
            onRetry = onAction,
            onSelect = onSelect,
        )
    }
}

/*
 * Renders the body of a download quality sheet from a QualitySheetState snapshot and keeps no
 * state of its own. The caller passes in the state plus onRetry and onSelect, and every user
 * action goes back out through those two callbacks. A title always comes first, followed by
 * exactly one of three branches: loading, error or the quality list. Which row looks selected is
 * worked out from selectedQualityCode on each recomposition, and the chosen Quality is handed to
 * the caller instead of being stored here.
 */

// Content of the quality selection sheet: switches between a loading state,
// an error state with a retry action, and the list of selectable qualities.
@Composable
private fun ColumnScope.qualitySelectSheetContent(
    state: QualitySheetState,
    onRetry: () -> Unit,
    onSelect: (VideoQuality) -> Unit,
) {
    // Both sides get the same huge inset, and the bottom padding is twice the theme's extraMassive
    // step. The title and whichever branch follows it are spaced apart by the huge step.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = MyukoTheme.paddings.huge,
                end = MyukoTheme.paddings.huge,
                bottom = MyukoTheme.paddings.extraMassive * 2,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleText(
            text = "选择下载清晰度",
            style = MyukoTheme.typography.titleMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            fontWeight = FontWeight.Medium,
        )

        // Loading is checked before the error, so errorMessage is ignored for as long as isLoading
        // is true, even if both are set.
        if (state.isLoading) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(
                    vertical = MyukoTheme.paddings.large,
                ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RingProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = MyukoTheme.colorScheme.brandColor,
                )
                // Only submissionMode picks the wording: Batch gets its own message, and every
                // other mode shares the default text.
                SingleText(
                    text = if (state.submissionMode == DownloadSubmissionMode.Batch) {
                        "正在检查首集清晰度…"
                    } else {
                        "加载清晰度中…"
                    },
                    style = MyukoTheme.typography.bodySmall,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            }
        } else if (state.errorMessage != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The branch condition has just ruled out null, so errorMessage can be passed here
                // as a plain String.
                SingleText(
                    text = state.errorMessage,
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.errorColor,
                )
                // The retry pill is a clipped, brand-coloured Box made clickable. Its
                // interactionSource is null, so the only visual feedback is the focus-ring
                // indication from LocalFocusRingOnlyIndication. Padding comes after clickable, so
                // taps on the padding around the label also trigger onRetry.
                Box(
                    modifier = Modifier
                        .clip(MyukoTheme.shapes.full)
                        .background(MyukoTheme.colorScheme.brandColor)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = onRetry,
                        )
                        .padding(
                            horizontal = MyukoTheme.paddings.extraLarge,
                            vertical = MyukoTheme.paddings.small,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    SingleText(
                        text = "重试",
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorAnti,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.bgColorPage),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null selectedQualityCode marks no row as selected. Otherwise the comparison
                // ignores case, so a selected code of "HD" matches an option whose code is "hd".
                // If several options share a code that differs only in case, they all show as
                // selected.
                state.qualities.forEachIndexed { index, option ->
                    val selected = state.selectedQualityCode != null &&
                            state.selectedQualityCode.equals(option.quality.code, ignoreCase = true)

                    // Each row's lambda captures its own option, so onSelect receives that row's
                    // Quality object rather than a code.
                    QualityRow(
                        option = option,
                        isSelected = selected,
                        onClick = { onSelect(option.quality) },
                    )

                    // Dividers go only between rows. With three options, indices 0 and 1 get one
                    // and index 2, the lastIndex, does not. An empty list draws no rows and no
                    // dividers.
                    if (index != state.qualities.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.large),
                            thickness = 0.5.dp,
                            color = MyukoTheme.colorScheme.componentStroke,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds parts of the episode download selection screen: a row showing the chosen playback source,
 * helpers that describe an episode and route a tap to an action, a drag gesture that selects or
 * clears a range of episode cells, and a once-per-second countdown to local midnight. The drag
 * modifier relies on the caller passing every cell's bounds in root coordinates, plus the current
 * selection. It reports the anchor cell, the cell under the pointer and an add-or-remove flag to a
 * callback, which is expected to update the selection.
 */

/**
 * Only the title-and-arrow group on the right is clickable, so tapping the label does nothing,
 * while tapping the group dispatches TogglePlaySourcePanel.
 */
@Composable
private fun SourceBar(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit
) {
    val spacing = MyukoTheme.paddings
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SingleText(
            "播放源选择：",
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier.clickable(indication = LocalFocusRingOnlyIndication.current, interactionSource = null) { onAction(DownloadSelectAction.TogglePlaySourcePanel) },
            horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SingleText(
                state.selectedSourceTitle,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyMedium
            )
            Icon(
                imageVector = AppIcons.arrowDownSmall,
                contentDescription = "选择播放源",
                modifier = Modifier.size(spacing.huge),
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary
            )
        }
    }
}

/**
 * The checks run in a fixed order: unsupported format, then no available source, then a rejection
 * reason, and only then the download status. An item that is both unsupported and rejected
 * therefore reads as the format message, and the selected suffix is added after whichever text
 * won.
 */
private fun buildEpisodeDescription(
    item: DownloadEpisodeUiItem,
    status: EpisodeDownloadStatus,
    isSelected: Boolean
): String = buildString {
    append(item.name)
    append('，')
    append(
        when {
            item.ijkUnsupported -> "当前设备不支持此格式下载"
            !item.sourceAvailable -> "当前播放源无可用来源"
            item.rejectionReason != null -> "本次不可下载"
            else -> downloadStatusText(status)
        }
    )
    if (isSelected) {
        append("，已选择")
    }
}

/**
 * Multi-select takes priority, so even a downloaded episode is toggled rather than played there;
 * outside it, Downloaded plays and every other status requests a download.
 */
private fun dispatchEpisodeClick(
    state: DownloadSelectState,
    item: DownloadEpisodeUiItem,
    onAction: (DownloadSelectAction) -> Unit
) {
    when {
        state.isMultiSelect -> onAction(DownloadSelectAction.ToggleEpisodeSelection(item.episodeNumber))
        state.getEpisodeStatus(item.episodeNumber) == EpisodeDownloadStatus.Downloaded.INSTANCE ->
            onAction(DownloadSelectAction.PlayDownloadedEpisode(item.episodeNumber))
        else -> onAction(DownloadSelectAction.RequestDownload(item.episodeNumber))
    }
}

/**
 * When disabled, the receiver comes back unchanged, so no pointer handler is attached; the
 * updated-state holders let the pointerInput block, keyed only on enabled, read the latest rects,
 * selection and callback without restarting.
 */
private fun Modifier.dragSelectEpisodes(
    enabled: Boolean,
    rects: Map<Int, Rect>,
    selectedEpisodes: Set<Int>,
    onDragSelect: (Int, Int, Boolean) -> Unit
): Modifier {
    if (!enabled) return this
    return composed {
        var layoutOffset by remember { mutableStateOf(Offset.Zero) }
        val selectedEpisodesState = rememberUpdatedState(selectedEpisodes)
        val rectsState = rememberUpdatedState(rects)
        val onDragSelectState = rememberUpdatedState(onDragSelect)

        onGloballyPositioned { coordinates ->
            layoutOffset = coordinates.positionInRoot()
        }.pointerInput(enabled) {
            // Per-gesture state is reset on every press and again after release.
            var anchor: Int? = null
            var mode: Boolean? = null
            var baseline: Set<Int> = emptySet()

            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // Episode rects are in root coordinates, pointer positions are local to this node.
                anchor = episodeAt(rectsState.value, down.position + layoutOffset)
                mode = null
                // The selection is snapshotted at press time because the callback changes the live
                // selection while the drag is in progress.
                baseline = selectedEpisodesState.value
                down.consume()

                while (true) {
                    val event = awaitPointerEvent()
                    // The loop ends when the tracked pointer lifts or disappears from the event.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break

                    // A press outside every cell leaves no anchor, so all moves are ignored until
                    // release.
                    val dragAnchor = anchor ?: continue
                    val current = episodeAt(rectsState.value, change.position + layoutOffset) ?: continue
                    // While the pointer stays on its anchor cell, the mode is not fixed yet and
                    // onDragSelect is never called, so a plain press never selects a range.
                    if (current == dragAnchor && mode == null) continue
                    // True means add: if anchor 3 was unselected at press, dragging onto 6 calls
                    // onDragSelect(3, 6, true). The mode then stays fixed for the whole gesture,
                    // even when the pointer returns to cell 3.
                    val nextMode = mode ?: (!baseline.contains(dragAnchor)).also {
                        mode = it
                    }
                    onDragSelectState.value(dragAnchor, current, nextMode)
                    change.consume()
                }

                anchor = null
                mode = null
                baseline = emptySet()
            }
        }
    }
}

/**
 * Returns the first entry, in map iteration order, whose rect contains the point, or null when
 * none does.
 */
internal fun episodeAt(rects: Map<Int, Rect>, position: Offset): Int? {
    return rects.entries.firstOrNull { (_, rect) ->
        rect.contains(position)
    }?.key
}

/**
 * For example, 3725 gives 01:02:05, negative input clamps to 00:00:00, and hours do not wrap, so
 * 360000 seconds gives 100:00:00.
 */
fun formatCountdown(totalSeconds: Long): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0L)
    val hours = safeSeconds / 3600L
    val minutes = safeSeconds % 3600L / 60L
    val seconds = safeSeconds % 60L
    return listOf(hours, minutes, seconds)
        .joinToString(":") { it.toString().padStart(2, '0') }
}

@Composable
internal fun rememberEndOfDayCountdown(): String {
    // The initial value is computed right away, so the first frame already shows the countdown
    // before the effect runs.
    val countdown = remember {
        androidx.compose.runtime.mutableStateOf(formatCountdown(secondsUntilEndOfDay()))
    }
    LaunchedEffect(Unit) {
        while (true) {
            // Each tick recomputes from the clock instead of decrementing, so lag in delay never
            // builds up; the loop stops when this composable leaves composition.
            countdown.value = formatCountdown(secondsUntilEndOfDay())
            delay(1_000L)
        }
    }
    return countdown.value
}

/**
 * Uses the first instant of the next local date, so days with a clock shift are counted correctly;
 * for example, 23:59:30 local time gives 30, and the result never drops below zero.
 */
fun secondsUntilEndOfDay(
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Long {
    val today = now.toLocalDateTime(timeZone).date
    val nextDayStart = today.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timeZone)
    return (nextDayStart - now).inWholeSeconds.coerceAtLeast(0L)
}
