/*
 * Holds measured layout positions for the vertical drag area in Compose snapshot state, so that
 * reads during composition or layout are redone when a measurement changes. Layout code writes the
 * progress bar top, the container top and the tip height after measuring. offsetY then reads all
 * three together with a pointer Y and passes them to verticalSeekTipOffsetY. The measured flag is
 * derived from the progress bar top alone.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.Stable;
import androidx.compose.runtime.State;

/**
 * 垂直拖动区域的"进度条上沿高度"锚点。
 *
 * 状态放在一个 [Stable] 容器里，布局测量后写入；通过 [offsetY] 读取同一份锚点计算气泡的 Y 偏移量。
 *
 * `isProgressBarMeasured` 表示是否已拿到进度条上沿位置。
 */
@Stable
public final class VerticalSeekTipAnchor {
    
    /**
     * Starts at 0, which the derived flag treats as not yet measured, so a real top at exactly 0
     * also reads as unmeasured.
     */
    @org.jetbrains.annotations.NotNull()
    private final MutableIntState progressBarTopInRootPx$delegate = SnapshotIntStateKt.mutableIntStateOf(0);
    
    @org.jetbrains.annotations.NotNull()
    private final MutableIntState containerTopInRootPx$delegate = SnapshotIntStateKt.mutableIntStateOf(0);
    
    /**
     * Also starts at 0 until the tip itself is measured. offsetY uses whatever value is current.
     */
    @org.jetbrains.annotations.NotNull()
    private final MutableIntState tipHeightPx$delegate = SnapshotIntStateKt.mutableIntStateOf(0);
    
    /**
     * 进度条上沿是否已测量（大于 0 即视为已测量）。
     */
    @org.jetbrains.annotations.NotNull()
    private final State<java.lang.Boolean> progressBarMeasured;
    
    public VerticalSeekTipAnchor() {
        super();
        // derivedStateOf caches the comparison and notifies readers only when the Boolean flips.
        // Going from 0 to 540 turns it true once, while going from 540 to 560 causes no
        // notification.
        progressBarMeasured = SnapshotStateKt.derivedStateOf(() -> getProgressBarTopInRootPx() > 0);
    }
    
    /**
     * 进度条上沿相对外层 root 的 Y（根坐标系）。
     */
    public final int getProgressBarTopInRootPx() {
        return progressBarTopInRootPx$delegate.getIntValue();
    }
    
    /**
     * 进度条上沿相对外层 root 的 Y（根坐标系）。
     */
    public final void setProgressBarTopInRootPx(int value) {
        progressBarTopInRootPx$delegate.setIntValue(value);
    }
    
    /**
     * 拖动容器顶部相对外层 root 的 Y（根坐标系）。
     */
    public final int getContainerTopInRootPx() {
        return containerTopInRootPx$delegate.getIntValue();
    }
    
    /**
     * 拖动容器顶部相对外层 root 的 Y（根坐标系）。
     */
    public final void setContainerTopInRootPx(int value) {
        containerTopInRootPx$delegate.setIntValue(value);
    }
    
    /**
     * 气泡自身高度像素。
     */
    public final int getTipHeightPx() {
        return tipHeightPx$delegate.getIntValue();
    }
    
    /**
     * 气泡自身高度像素。
     */
    public final void setTipHeightPx(int value) {
        tipHeightPx$delegate.setIntValue(value);
    }
    
    public final boolean isProgressBarMeasured() {
        // Reading through the derived state registers the caller as a reader, so composition
        // updates when the measurement arrives.
        return progressBarMeasured.getValue().booleanValue();
    }
    
    /**
     * 根据进度条上沿、容器顶部与气泡高度计算气泡的 Y 偏移。
     *
     * @param pointerInRootY 指针相对外层 root 的 Y
     */
    public final int offsetY(int pointerInRootY) {
        // Reads all three snapshot values at call time. Calling this before layout has written
        // them passes zeros for any value not yet set.
        return VerticalPlayerContentKt.verticalSeekTipOffsetY(getProgressBarTopInRootPx(), getContainerTopInRootPx(),
                getTipHeightPx(), pointerInRootY);
    }
}
