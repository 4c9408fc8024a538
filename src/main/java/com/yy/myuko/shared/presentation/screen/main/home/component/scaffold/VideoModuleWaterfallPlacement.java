/*
 * Immutable pair of integers, a column index and a top offset, with value equality over both.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class VideoModuleWaterfallPlacement {
    private final int column;
    private final int top;

    /**
     * Neither value is checked, so a column outside the grid or a negative top is stored
     * unchanged.
     */
    public VideoModuleWaterfallPlacement(int column, int top) {
        this.column = column;
        this.top = top;
    }

    public final int getColumn() {
        return this.column;
    }

    public final int getTop() {
        return this.top;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoModuleWaterfallPlacement)) {
            return false;
        }
        VideoModuleWaterfallPlacement videoModuleWaterfallPlacement = (VideoModuleWaterfallPlacement) other;
        // Two placements are equal only when both column and top match.
        return this.column == videoModuleWaterfallPlacement.column && this.top == videoModuleWaterfallPlacement.top;
    }

    public int hashCode() {
        // Integer.hashCode is the value itself, so column=1, top=200 gives 1*31+200 = 231.
        return (Integer.hashCode(this.column) * 31) + Integer.hashCode(this.top);
    }

    public String toString() {
        return "VideoModuleWaterfallPlacement(column=" + this.column + ", top=" + this.top + ")";
    }
}
