/*
 * Draws the Me page's records card, with a history tab and a favorites tab, and works out the grid
 * behind it. meRecordsGridColumns fixes the column count from the content width. The card then
 * derives the cell width and gets the row count from meRecordsGridRows or a remembered shape. It
 * reports the result through onGridShape and cuts each tab's list to columns × rows.
 * RecordsSection chooses between a status line and the chunked grid, and RecordCell draws one 3:4
 * cover with two text lines under it. The selected tab lives only inside this composable.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** Narrowest grid cell of the records card. */
private val ME_RECORDS_MIN_CELL_WIDTH = 88.dp

/** Height of the tab row above the grid. */
private val ME_RECORDS_TAB_ROW_HEIGHT = 48.dp

/** Height of the two text lines under a cover. */
private val ME_RECORDS_TEXT_BLOCK = 36.dp

/**
 * Columns of the records grid: as many [ME_RECORDS_MIN_CELL_WIDTH] cells as fit with [gridSpacing]
 * between them, 3 to 8. Example: 304dp with 12dp spacing gives (304 + 12) / 100 = 3.
 */
fun meRecordsGridColumns(contentWidth: Dp, gridSpacing: Dp): Int =
    ((contentWidth + gridSpacing) / (ME_RECORDS_MIN_CELL_WIDTH + gridSpacing)).toInt().coerceIn(3, 8)

/** What the history tab shows under a cover: the episode and how far it was watched. */
internal fun meHistoryProgressText(history: PlayHistory): String {
    // Integer math clamped to 0..100, and a zero or negative duration gives 0. Example: 45 000 ms
    // of 90 000 ms gives 50. A position past the end gives 100.
    val percent = if (history.durationMs > 0) (history.playPositionMs * 100 / history.durationMs).coerceIn(0, 100) else 0
    // The percent part is never blank, so only an empty episode name is dropped. "第3集" gives "第3集
    // 看到50%", and a blank name gives "看到50%".
    return listOf(history.episodeName, "看到$percent%").filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * 「我的」页记录卡：观看历史 / 我的收藏两个页签，各显示一格封面网格（列数按卡宽，行数在有
 * [minHeight] 时按剩余高度锁定，否则 2 行），外加加载中、失败重试、空和未登录（收藏）状态。
 * 网格形状变化时经 [onGridShape]（列, 行）报出。
 */
@Composable
fun MeRecordsTabsCard(
    isLoggedIn: Boolean,
    histories: List<PlayHistory>,
    historyLoad: MeSectionLoad,
    historyTotal: Int?,
    favorites: List<FavoriteItem>,
    favoritesLoad: MeSectionLoad,
    favoritesTotal: Int?,
    onRetryHistory: () -> Unit,
    onRetryFavorites: () -> Unit,
    toHistory: () -> Unit,
    toFavoriteList: () -> Unit,
    onHistoryClick: (PlayHistory) -> Unit,
    onFavoriteClick: (FavoriteItem) -> Unit,
    toLogin: () -> Unit,
    onTabChange: (Int) -> Unit,
    minHeight: Dp?,
    onGridShape: (Int, Int) -> Unit,
    shape: MeRecordsGridShape?,
    cardWidth: Dp,
) {
    // 0 is history and 1 is favorites. rememberSaveable keeps the choice across recreation, but
    // the parent only hears about it through onTabChange.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // spacing goes between columns and rowGap between rows. horizontalPadding is used for the side
    // padding, for the bottom padding under the grid, and in the height left for rows.
    val spacing = MyukoTheme.paddings.medium
    val rowGap = MyukoTheme.paddings.large
    val horizontalPadding = MyukoTheme.paddings.large
    // The minimum height applies only when minHeight is given. Taller content still makes the card
    // grow.
    Column(
        modifier = Modifier
            .testTag("me-records-card")
            .fillMaxWidth()
            .then(if (minHeight != null) Modifier.heightIn(min = minHeight) else Modifier)
            .background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.mediumSmall)
            .padding(horizontal = horizontalPadding),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = ME_RECORDS_TAB_ROW_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        ) {
            // The history count shows when logged in or when local histories exist, while the
            // favorites count needs a login. RecordsTab still hides a null or non-positive total.
            RecordsTab("观看历史", historyTotal.takeIf { isLoggedIn || histories.isNotEmpty() }, tab == 0) {
                // Updates the local tab before telling the caller, so the grid switches even if
                // onTabChange does nothing.
                tab = 0
                onTabChange(0)
            }
            RecordsTab("我的收藏", favoritesTotal.takeIf { isLoggedIn }, tab == 1) {
                tab = 1
                onTabChange(1)
            }
            // The weighted spacer pushes "全部 ›" to the right edge. That link opens the full list
            // for whichever tab is selected.
            Spacer(Modifier.weight(1f))
            Text(
                text = "全部 ›",
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                modifier = Modifier.clickable { if (tab == 0) toHistory() else toFavoriteList() },
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(bottom = horizontalPadding)) {
            // With an unbounded width the measured width cannot be used, so the card width minus
            // padding on both sides stands in.
            val contentWidth = if (constraints.hasBoundedWidth) maxWidth else cardWidth - horizontalPadding * 2
            val columns = meRecordsGridColumns(contentWidth, spacing)
            // Example: 336dp content with 12dp spacing gives (336 + 12) / (88 + 12) = 3 columns.
            // The cell width is then (336 − 24) / 3 = 104dp.
            val cellWidth = (contentWidth - spacing * (columns - 1)) / columns
            // This is the height left for rows under the 48dp tab row and the bottom padding. It
            // is null without minHeight, and then meRecordsGridRows returns 2.
            val available = minHeight?.let { it - ME_RECORDS_TAB_ROW_HEIGHT - horizontalPadding }
            // A given shape is reused only when its columns match and rows are not locked.
            // Otherwise the rows are computed, which gives 2 when minHeight is null.
            val rows = shape?.takeIf { it.columns == columns && minHeight == null }?.rows
                ?: meRecordsGridRows(available, cellWidth, ME_RECORDS_TEXT_BLOCK, rowGap, lockedRows = minHeight != null)
            // rememberUpdatedState lets the effect call the latest callback without restarting.
            // The effect itself fires on first composition and again only when columns or rows
            // change.
            val currentOnGridShape by rememberUpdatedState(onGridShape)
            LaunchedEffect(columns, rows) { currentOnGridShape(columns, rows) }
            // Each tab shows at most one screenful, for example 3 × 2 = 6 items, and never
            // scrolls.
            val capacity = columns * rows
            if (tab == 0) {
                RecordsSection(
                    load = historyLoad,
                    emptyText = "还没有观看记录",
                    items = histories.take(capacity),
                    columns = columns,
                    cellWidth = cellWidth,
                    spacing = spacing,
                    rowGap = rowGap,
                    onRetry = onRetryHistory,
                ) { history ->
                    RecordCell(history.coverUrl, history.videoTitle, meHistoryProgressText(history), cellWidth) { onHistoryClick(history) }
                }
            } else if (!isLoggedIn) {
                // While logged out, the favorites tab only offers login, whatever the favorites
                // list holds.
                StatusText("登录后查看收藏", Modifier.clickable { toLogin() })
            } else {
                RecordsSection(
                    load = favoritesLoad,
                    emptyText = "还没有收藏",
                    items = favorites.take(capacity),
                    columns = columns,
                    cellWidth = cellWidth,
                    spacing = spacing,
                    rowGap = rowGap,
                    onRetry = onRetryFavorites,
                ) { item ->
                    RecordCell(item.coverUrl, item.videoName, item.watchProgress, cellWidth) { onFavoriteClick(item) }
                }
            }
        }
    }
}

/**
 * The total is appended only when it is positive. Selection changes both the type style and the
 * colour.
 */
@Composable
private fun RecordsTab(title: String, total: Int?, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = if (total != null && total > 0) "$title $total" else title,
        style = if (selected) MyukoTheme.typography.titleMedium else MyukoTheme.typography.bodyMedium,
        color = if (selected) MyukoTheme.colorScheme.textAndIconColorPrimary else MyukoTheme.colorScheme.textAndIconColorSecondary,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
private fun <T> RecordsSection(
    load: MeSectionLoad,
    emptyText: String,
    items: List<T>,
    columns: Int,
    cellWidth: Dp,
    spacing: Dp,
    rowGap: Dp,
    onRetry: () -> Unit,
    cell: @Composable (T) -> Unit,
) {
    // Items already shown stay up while a refresh runs or fails; the status shows only without them.
    if (items.isEmpty()) {
        val status = meSectionStatusText(load)
        when {
            // Failed is checked before the generic status, so a failure always gets a tappable
            // retry. An empty string is shown if meSectionStatusText returns null.
            load == MeSectionLoad.Failed -> StatusText(status ?: "", Modifier.clickable(onClick = onRetry))
            status != null -> StatusText(status)
            // The empty text is shown only once loading reports Loaded and no status text applies.
            load == MeSectionLoad.Loaded -> StatusText(emptyText)
            else -> Spacer(Modifier.heightIn(min = cellWidth))
        }
        // Any other state leaves a blank spacer one cell high so the card does not collapse.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(rowGap)) {
        // chunked splits the items into rows of columns items. The last row may be short, for
        // example 7 items in 3 columns give 3, 3 and 1. Fixed cell widths keep that last row
        // left-aligned.
        items.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                row.forEach { cell(it) }
            }
        }
    }
}

@Composable
private fun RecordCell(coverUrl: String, title: String, subtitle: String, width: Dp, onClick: () -> Unit) {
    Column(modifier = Modifier.width(width).clickable(onClick = onClick)) {
        // The 3:4 cover matches the width × 4/3 height that meRecordsGridRows assumes for each
        // row.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(MyukoTheme.shapes.medium)) {
            CoverAsyncImage(imageUrl = coverUrl, contentDescription = title, modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f))
        }
        // Title and subtitle stay single-line and ellipsized, so the text block keeps the steady
        // height the row math uses.
        Text(
            text = title,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = MyukoTheme.paddings.small),
        )
        Text(
            text = subtitle,
            style = MyukoTheme.typography.labelMedium,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun StatusText(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes before the padding, so a clickable passed in covers the padded
    // area too.
    Text(
        text = text,
        style = MyukoTheme.typography.bodyMedium,
        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        textAlign = TextAlign.Center,
        modifier = modifier.fillMaxWidth().padding(vertical = MyukoTheme.paddings.giant),
    )
}
