package com.yy.myuko.shared.presentation.screen.main.me;

import androidx.compose.ui.unit.Dp;

public final class MeRecordsGridKt {
    private static final float ME_RECORDS_SEED_TOP_CHROME = Dp.constructor_impl((float) 240);
    private static final float ME_RECORDS_SEED_TEXT_BLOCK = Dp.constructor_impl((float) 36);

    /**
     * Columns count as at least 2, and the product is clamped to 6..48. Examples: (1, 1) gives 2,
     * raised to 6. (3, 4) gives 12. (20, 3) gives 60, capped at 48.
     */
    public static final int mePreviewCount(int count, int columns) {
        return kotlin.ranges.RangesKt.coerceIn(count * kotlin.ranges.RangesKt.coerceAtLeast(columns, 1 + 1), 3 * 2, 16 * 3);
    }

    /**
     * Returns 2 rows unless rows are locked, a height is given and cellWidth is positive. The
     * result is always between 2 and 6.
     */
    public static final int meRecordsGridRows_Qqp5KpM(Dp availableGridHeight, float cellWidth, float textBlockHeight, float rowGap, boolean lockedRows) {
        if (lockedRows) {
            if ((availableGridHeight != null) && Dp.compareTo_0680j_4_2(cellWidth, Dp.constructor_impl((float) 0)) > 0) {
                // A cell is a 3:4 portrait cover (width × 4/3) plus the text block under it.
                float coverHeight = Dp.constructor_impl(Dp.constructor_impl(cellWidth * 1.3333334f) + textBlockHeight);
                float rowStride = Dp.constructor_impl(coverHeight + rowGap);
                // Adding one gap to the available height covers the last row, which has no gap
                // below it. Example: cellWidth 90 gives cover 120 + text 36 = 156, plus gap 8 =
                // stride 164. Height 500 gives 508 / 164 = 3.09, so 3 rows.
                float availableValue = Dp.constructor_impl(availableGridHeight.unbox_impl() + rowGap);
                return kotlin.ranges.RangesKt.coerceIn((int) (availableValue / rowStride), 1 + 1, 3 * 2);
            }
        }
        return 1 + 1;
    }

    /**
     * Returns null unless rows are locked and both sizes are positive. A non-null fallback is
     * returned unchanged, so the shape is computed only when there is none.
     */
    public static final com.yy.myuko.shared.presentation.screen.main.me.MeRecordsGridShape meRecordsSeedShape_OtYOUPc(float maxWidth, float maxHeight, float horizontalPadding, float gridSpacing, float rowGap, float verticalExtraHeight, boolean lockedRows, com.yy.myuko.shared.presentation.screen.main.me.MeRecordsGridShape fallback) {
        if (lockedRows) {
            if ((Dp.compareTo_0680j_4_2(maxWidth, Dp.constructor_impl((float) 0)) > 0) && Dp.compareTo_0680j_4_2(maxHeight, Dp.constructor_impl((float) 0)) > 0) {
                int columns;
                float cellWidth;
                float availableHeight;
                int rows;
                if (fallback != null) {
                    return fallback;
                }
                float contentWidth = Dp.constructor_impl(maxWidth - horizontalPadding);
                columns = com.yy.myuko.shared.presentation.screen.main.me.MeRecordsTabsCardKt.meRecordsGridColumns_YgX7TsA(contentWidth, gridSpacing);
                // Example: content width 360 with 3 columns and spacing 12 gives (360 − 24) / 3 =
                // 112.
                cellWidth = Dp.constructor_impl(Dp.constructor_impl(contentWidth - Dp.constructor_impl(gridSpacing * (float) (columns - 1))) / columns);
                // Subtracts the fixed 240dp top chrome and the caller's extra height before
                // fitting rows.
                availableHeight = Dp.constructor_impl(Dp.constructor_impl(maxHeight - ME_RECORDS_SEED_TOP_CHROME) - verticalExtraHeight);
                rows = meRecordsGridRows_Qqp5KpM(Dp.box_impl(availableHeight), cellWidth, ME_RECORDS_SEED_TEXT_BLOCK, rowGap, true);
                return new com.yy.myuko.shared.presentation.screen.main.me.MeRecordsGridShape(columns, rows);
            }
        }
        return null;
    }
}
