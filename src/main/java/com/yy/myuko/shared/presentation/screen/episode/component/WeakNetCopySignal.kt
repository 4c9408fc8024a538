/*
 * An immutable accumulator that decides whether the network looks weak. Each event method returns
 * a changed copy and leaves the receiver as it was, so the caller must keep the newest instance
 * and ask it `isWeak()`. Slow speed samples and buffering starts count toward the weak verdict. A
 * user seek opens a window so that the buffering it causes is not counted, and `isWeak()` stays
 * false while that seek buffering lasts.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 弱网提示的信号累积:纯函数链,每个 `on*` 事件返回一个**新**实例,由 [isWeak] 判定当前是否弱网。
 */
internal data class WeakNetCopySignal(
    /** 连续低速采样次数;出现非低速采样即复 0。 */
    private val slowStreak: Int = 0,
    /** 非 seek 引起的 BUFFER START 累计次数。 */
    private val bufferingCount: Int = 0,
    /** 用户 seek 后的等待窗口标志;窗口内的下一次 BUFFER START 不计数。 */
    private val seekPending: Boolean = false,
    /** seek 引起的重缓冲标志;置位时 [isWeak] 恒为 false。 */
    private val seekBuffering: Boolean = false,
) {
    /**
     * seek 重缓冲期间不算弱网;否则连续低速采样或缓冲次数任一达到阈值即为弱网。
     */
    fun isWeak(): Boolean =
        !seekBuffering &&
            (slowStreak >= SLOW_STREAK_THRESHOLD ||
                bufferingCount >= BUFFERING_COUNT_THRESHOLD)

    /** BUFFER END:清除两个 seek 标志,计数保持不变。 */
    fun onBufferingEnded(): WeakNetCopySignal = copy(seekPending = false, seekBuffering = false)

    /** BUFFER START:seek 等待窗口或重缓冲中 → 不计数并置 seek 重缓冲标志;否则累加缓冲次数。 */
    fun onBufferingStarted(): WeakNetCopySignal {
        // Example: after `onUserSeek(false)` the next start sets `seekBuffering` and leaves
        // `bufferingCount` unchanged. Any further start before `onBufferingEnded` is also not
        // counted.
        if (seekPending || seekBuffering) return copy(seekPending = false, seekBuffering = true)
        // The count only resets in `onNewPlayback`, and `onBufferingEnded` keeps it. So two
        // non-seek starts within one playback keep `isWeak()` true even after buffering ends.
        return copy(bufferingCount = bufferingCount + 1)
    }

    /** 切换播放源:清零缓冲次数与 seek 标志,连续低速采样数保留。 */
    fun onNewPlayback(): WeakNetCopySignal = copy(bufferingCount = 0, seekPending = false, seekBuffering = false)

    /** 速度采样:落在 [0, [SLOW_SPEED_CPS]) 内累加连续低速次数,否则(含负数)复 0。 */
    fun onSpeedSample(speedCps: Long): WeakNetCopySignal {
        // `until` excludes the upper bound. Example: 255_999 counts as slow, while 256_000 and -1
        // do not.
        val isSlow = speedCps in 0L until SLOW_SPEED_CPS
        // Three slow samples in a row make the streak 3, which is weak. A single fast sample drops
        // it back to 0.
        return copy(slowStreak = if (isSlow) slowStreak + 1 else 0)
    }

    /** seek 等待窗口到期:只清 [seekPending]。 */
    fun onSeekWindowExpired(): WeakNetCopySignal = copy(seekPending = false)

    /** 用户 seek:`immediate` 为 true 时直接进入 seek 重缓冲,否则开启 seek 等待窗口。 */
    fun onUserSeek(immediate: Boolean): WeakNetCopySignal =
        if (immediate) copy(seekPending = false, seekBuffering = true) else copy(seekPending = true)

    /** WAIT END:只复位 [slowStreak],其余状态不变。 */
    fun onWaitEnded(): WeakNetCopySignal =
        copy(slowStreak = 0)

    private companion object {
        /** 连续低速采样次数阈值。 */
        const val SLOW_STREAK_THRESHOLD = 3

        /** 累计缓冲次数阈值。 */
        const val BUFFERING_COUNT_THRESHOLD = 2

        /** 低速阈值:低于此值的速度采样视为低速。 */
        const val SLOW_SPEED_CPS = 256_000L
    }
}
