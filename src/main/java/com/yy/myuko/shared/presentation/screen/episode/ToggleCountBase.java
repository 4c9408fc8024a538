/*
 * Immutable baseline snapshot of a switch value and a running call count, taken at a starting
 * point so that later readings can be compared against it. Two snapshots are equal only when both
 * fields match.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 开关状态与累计调用次数的基线快照。
 *
 * @property wasOn 起跳时的总开关值
 * @property count 起跳时的累计调用次数
 */
@StabilityInferred(parameters = 1)
public final class ToggleCountBase {
    private final boolean wasOn;
    private final int count;
    /**
     * No validation is done: count may be any int, including a negative one, and is kept
     * unchanged.
     */
    public ToggleCountBase(boolean wasOn, int count) {
        super();
        this.wasOn = wasOn;
        this.count = count;
    }
    public final boolean getWasOn() {
        return wasOn;
    }
    public final int getCount() {
        return count;
    }
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ToggleCountBase)) {
            return false;
        }
        ToggleCountBase base = (ToggleCountBase) other;
        if (wasOn != base.wasOn) {
            return false;
        }
        return count == base.count;
    }
    @java.lang.Override()
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For example,
        // ToggleCountBase(true, 4) hashes to 1231*31 + 4 = 38165.
        return Boolean.hashCode(wasOn) * 31 + Integer.hashCode(count);
    }
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "ToggleCountBase(wasOn=" + wasOn + ", count=" + count + ")";
    }
}
