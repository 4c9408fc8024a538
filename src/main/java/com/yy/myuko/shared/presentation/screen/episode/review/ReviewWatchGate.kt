/*
 * Derives display values from the required and watched seconds plus a persisted unlock mark. It
 * compares by those three values, so state updates can detect a gate that has not changed.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

/**
 * 影评观看门槛：根据所需观看时长与已观看时长做纯计算。
 */
public class ReviewWatchGate(
    private val requiredSeconds: Long,
    private val watchedSeconds: Long,
    /** 已解锁标记：与累计观看进度取 OR 判定是否解锁。 */
    public val unlockedMark: Boolean
) {
    /**
     * Truncates, so 150 seconds gives 2.
     */
    public val requiredMinutes: Int get() = (requiredSeconds / 60L).toInt()

    /**
     * Clamped so progress never shows more than the requirement.
     */
    public val watchedMinutes: Int
        get() = (watchedSeconds.coerceIn(0L, requiredSeconds.coerceAtLeast(0L)) / 60L).toInt()

    /** 向上取整，且至少为 1 分钟。 */
    public val remainingMinutes: Int
        get() = ((requiredSeconds - watchedSeconds).coerceAtLeast(1L) + 59L).div(60L).toInt()

    /**
     * A requirement of zero or less counts as fully watched.
     */
    public val fraction: Float
        get() = if (requiredSeconds <= 0L) 1f
        else (watchedSeconds.toFloat() / requiredSeconds.toFloat()).coerceIn(0f, 1f)

    /**
     * True once watched meets required even without the mark, for example 600 of 600.
     */
    public val isUnlocked: Boolean get() = unlockedMark || watchedSeconds >= requiredSeconds

    /**
     * Equality and the hash both use all three constructor values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReviewWatchGate) return false
        if (requiredSeconds != other.requiredSeconds) return false
        if (watchedSeconds != other.watchedSeconds) return false
        return unlockedMark == other.unlockedMark
    }

    override fun hashCode(): Int {
        var result = requiredSeconds.hashCode()
        result = 31 * result + watchedSeconds.hashCode()
        result = 31 * result + unlockedMark.hashCode()
        return result
    }

    public override fun toString(): String =
        "ReviewWatchGate(requiredSeconds=$requiredSeconds, watchedSeconds=$watchedSeconds, unlockedMark=$unlockedMark)"

    private companion object
}
