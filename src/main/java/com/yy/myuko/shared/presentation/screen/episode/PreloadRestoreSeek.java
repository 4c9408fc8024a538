/*
 * Immutable seek instruction for restoring progress from a preload entry. It holds a target
 * position in milliseconds and whether the jump should be accurate, and two instances are equal
 * only when both fields match.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 预加载入口的进度恢复指令。[accurate] 表示是否使用精确跳转。
 */
@StabilityInferred(parameters = 1)
public final class PreloadRestoreSeek {
    private final long targetMs;
    private final boolean accurate;
    /**
     * targetMs is taken unchecked, so negative or past-the-end positions pass straight through to
     * whatever consumes this instruction.
     */
    public PreloadRestoreSeek(long targetMs, boolean accurate) {
        super();
        this.targetMs = targetMs;
        this.accurate = accurate;
    }
    public final long getTargetMs() {
        return targetMs;
    }
    public final boolean getAccurate() {
        return accurate;
    }
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreloadRestoreSeek)) {
            return false;
        }
        PreloadRestoreSeek seek = (PreloadRestoreSeek) other;
        if (targetMs != seek.targetMs) {
            return false;
        }
        return accurate == seek.accurate;
    }
    @java.lang.Override()
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits of targetMs. With targetMs 5000 and
        // accurate true, this gives 5000*31 + 1231 = 156231, since Boolean.hashCode(true) is 1231.
        return Long.hashCode(targetMs) * 31 + Boolean.hashCode(accurate);
    }
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "PreloadRestoreSeek(targetMs=" + targetMs + ", accurate=" + accurate + ")";
    }
}
