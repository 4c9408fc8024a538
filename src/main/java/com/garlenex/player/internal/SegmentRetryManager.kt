/*
 * Decides what to do when a media segment fails. For each position it escalates from delayed
 * retries, to switching the bound PlaySource to its next source, to skipping, and finally to
 * aborting once skips accumulate.
 */
package com.garlenex.player.internal

import com.garlenex.player.PlaySource

/**
 * Segment 级失败重试策略
 *
 * 片段加载失败时，给出重试/切源/跳过/放弃决策。
 */
internal class SegmentRetryManager(
    private val maxRetries: Int = 2,
    private val maxConsecutiveSkips: Int = 3
) {

    enum class Action {
        /** 重试当前秒位置 */
        RETRY,
        /** 切换到下一个数据源 */
        SWITCH_SOURCE,
        /** 跳过当前片段 */
        SKIP,
        /** 放弃播放 */
        ABORT
    }

    data class RetryDecision(
        val action: Action,
        val delayMs: Long = 0L
    )

    private var source: PlaySource? = null
    private val retryCountMap = mutableMapOf<Int, Int>()
    private var consecutiveSkips = 0

    fun bindSource(source: PlaySource) {
        this.source = source
    }

    fun onSegmentFailed(positionSec: Int): RetryDecision {
        val count = retryCountMap.getOrDefault(positionSec, 0)
        // Counts are kept per second position; with maxRetries = 2, failures at position 10 give
        // RETRY after 500 ms and then after 1000 ms, and the third failure moves on to switching.
        if (count < maxRetries) {
            retryCountMap[positionSec] = count + 1
            // 线性退避：500ms * 重试次数
            return RetryDecision(Action.RETRY, delayMs = 500L * (count + 1))
        }

        // 重试用尽，切源
        if (source?.switchToNext() == true) {
            // Cleared so that every position gets fresh retries on the new source.
            retryCountMap.clear()
            return RetryDecision(Action.SWITCH_SOURCE)
        }

        // 无源可切，跳过
        consecutiveSkips++
        if (consecutiveSkips >= maxConsecutiveSkips) {
            return RetryDecision(Action.ABORT)
        }

        return RetryDecision(Action.SKIP)
    }

}
