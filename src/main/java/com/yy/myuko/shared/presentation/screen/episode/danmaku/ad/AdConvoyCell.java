/*
 * Immutable layout cell for one ad in a convoy sequence: its horizontal offset from the lead
 * item's left edge, its rendered width and its row. Float fields are compared with Float.compare,
 * so NaN equals NaN and 0.0f differs from -0.0f, which keeps equals consistent with
 * Float.hashCode.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 车队序列中每条广告相对于头车左沿的偏移 / 宽度信息。
 *
 * @property offsetX 起点相对头车左沿的横向偏移
 * @property width 该 spec 的渲染宽度
 * @property row 该 spec 的行号
 */
@StabilityInferred(parameters = 1)
public final class AdConvoyCell {
    private final float offsetX;
    private final float width;
    private final int row;
    
    /**
     * offsetX plus width gives the cell's right edge relative to the lead; for example, offset 120
     * and width 80 end at 200. Nothing here checks for overlap or negative widths.
     */
    public AdConvoyCell(float offsetX, float width, int row) {
        super();
        this.offsetX = offsetX;
        this.width = width;
        this.row = row;
    }
    
    public final float getOffsetX() {
        return offsetX;
    }
    
    public final float getWidth() {
        return width;
    }
    
    public final int getRow() {
        return row;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdConvoyCell)) {
            return false;
        }
        AdConvoyCell cell = (AdConvoyCell) other;
        // Uses Float.compare instead of != so that NaN fields still match and signed zeros stay
        // distinct, in step with hashCode below.
        if (Float.compare(offsetX, cell.offsetX) != 0) {
            return false;
        }
        if (Float.compare(width, cell.width) != 0) {
            return false;
        }
        return row == cell.row;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Nested multipliers of 31 fold the three fields in order, so swapping the offsetX and
        // width values generally changes the hash.
        return (Float.hashCode(offsetX) * 31 + Float.hashCode(width)) * 31 + Integer.hashCode(row);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "AdConvoyCell(offsetX=" + offsetX + ", width=" + width + ", row=" + row + ")";
    }
}
