package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val ME_RECORDS_SEED_TOP_CHROME = 240.dp
private val ME_RECORDS_SEED_TEXT_BLOCK = 36.dp

/**
 * Columns count as at least 2, and the product is clamped to 6..48. Examples: (1, 1) gives 2,
 * raised to 6. (3, 4) gives 12. (20, 3) gives 60, capped at 48.
 */
fun mePreviewCount(count: Int, columns: Int): Int = (count * columns.coerceAtLeast(2)).coerceIn(6, 48)

/**
 * Returns 2 rows unless rows are locked, a height is given and cellWidth is positive. The
 * result is always between 2 and 6.
 */
fun meRecordsGridRows(
    availableGridHeight: Dp?,
    cellWidth: Dp,
    textBlockHeight: Dp,
    rowGap: Dp,
    lockedRows: Boolean,
): Int {
    if (lockedRows && availableGridHeight != null && cellWidth > 0.dp) {
        // A cell is a 3:4 portrait cover (width × 4/3) plus the text block under it.
        val coverHeight = cellWidth * 1.3333334f + textBlockHeight
        val rowStride = coverHeight + rowGap
        // Adding one gap to the available height covers the last row, which has no gap
        // below it. Example: cellWidth 90 gives cover 120 + text 36 = 156, plus gap 8 =
        // stride 164. Height 500 gives 508 / 164 = 3.09, so 3 rows.
        val availableValue = availableGridHeight + rowGap
        return (availableValue / rowStride).toInt().coerceIn(2, 6)
    }
    return 2
}

/**
 * Returns null unless rows are locked and both sizes are positive. A non-null fallback is
 * returned unchanged, so the shape is computed only when there is none.
 */
fun meRecordsSeedShape(
    maxWidth: Dp,
    maxHeight: Dp,
    horizontalPadding: Dp,
    gridSpacing: Dp,
    rowGap: Dp,
    verticalExtraHeight: Dp,
    lockedRows: Boolean,
    fallback: MeRecordsGridShape?,
): MeRecordsGridShape? {
    if (!lockedRows || maxWidth <= 0.dp || maxHeight <= 0.dp) return null
    if (fallback != null) return fallback
    val contentWidth = maxWidth - horizontalPadding
    val columns = meRecordsGridColumns(contentWidth, gridSpacing)
    // Example: content width 360 with 3 columns and spacing 12 gives (360 − 24) / 3 =
    // 112.
    val cellWidth = (contentWidth - gridSpacing * (columns - 1)) / columns
    // Subtracts the fixed 240dp top chrome and the caller's extra height before
    // fitting rows.
    val availableHeight = maxHeight - ME_RECORDS_SEED_TOP_CHROME - verticalExtraHeight
    val rows = meRecordsGridRows(availableHeight, cellWidth, ME_RECORDS_SEED_TEXT_BLOCK, rowGap, true)
    return MeRecordsGridShape(columns, rows)
}

/** The grid shape measured last for a window size, so a page recreated at that size seeds with it. */
object MeRecordsGridShapeMemo {
    private val shapes = HashMap<Pair<Dp, Dp>, MeRecordsGridShape>()

    @Synchronized
    fun get(containerWidth: Dp, containerHeight: Dp): MeRecordsGridShape? = shapes[containerWidth to containerHeight]

    @Synchronized
    fun put(containerWidth: Dp, containerHeight: Dp, columns: Int, rows: Int) {
        shapes[containerWidth to containerHeight] = MeRecordsGridShape(columns, rows)
    }
}
