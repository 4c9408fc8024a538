package com.yy.myuko.shared.presentation.ad

/**
 * 预加载失败后自动再预载的重试预算。
 *
 *  - **退避递进**：同一失败原因**连发**时延迟沿 [ladderMs] 逐级递进；失败原因一旦**切换**
 *    则回到首档（不低于调用方给的档位下限）。
 *  - **滚动窗口硬上限**：[windowMs] 内自动再预载起点计数达 [maxAutoRetries] 即停（[Decision.delayMs]
 *    为 null）。
 *  - **成功清零**：[onSuccess] 复位原因、退避步进与窗口计数，下次失败从首档重来。
 *
 * 线程模型：各入口经 [synchronized] 串行化。
 */
class PreloadRetryBudget(
    private val windowMs: Long = 600_000L,
    private val maxAutoRetries: Int = 3,
    private val ladderMs: List<Long> = AdTaskRewardRunner.PREPARED_RETRY_BACKOFF_MS,
    private val nowMs: () -> Long = monotonicNowMs(),
) {
    /**
     * [onFailure] 的裁决。[delayMs] 为 null 表示硬上限已达、本轮不再自动预载。
     * [step] / [inWindow] / [maxInWindow] 供日志观测本轮的档位与额度。
     */
    data class Decision(val delayMs: Long?, val step: Int, val inWindow: Int, val maxInWindow: Int)

    private val lock = Any()
    private var lastReason: String? = null
    private var step = -1
    private val retryStartsMs = ArrayDeque<Long>()

    /** prune 过期起点后返回窗口内自动再预载次数。须已持锁调用。 */
    private fun pruneAndCount(): Int {
        val now = nowMs()
        // A start exactly windowMs old counts as expired. Starts are appended in time order, so
        // stale ones are always at the front.
        while (retryStartsMs.isNotEmpty() && now - retryStartsMs.first() >= windowMs) {
            retryStartsMs.removeFirst()
        }
        return retryStartsMs.size
    }

    /**
     * 计算下一轮自动再预载的裁决。
     *
     * @param reason 本次失败原因；与上次不同时退避复位到首档。
     * @param firstFailureDelayMs 本次退避档位的下限。
     */
    fun onFailure(reason: String, firstFailureDelayMs: Int): Decision = synchronized(lock) {
        // The same reason advances one step and a new reason restarts at 0. firstFailureDelayMs
        // then acts as a minimum step index, and the last ladder index is the ceiling. An empty
        // ladder gives step -1 and a null delay.
        step = (if (reason == lastReason) step + 1 else 0)
            .coerceAtLeast(firstFailureDelayMs)
            .coerceAtMost(ladderMs.lastIndex)
        lastReason = reason
        val inWindow = pruneAndCount()
        // The cap counts only starts recorded by recordAutoRetryStarted, not failures. With a
        // maximum of 3, three recorded starts inside the window give null.
        val delay = if (inWindow >= maxAutoRetries) null else ladderMs.getOrNull(step)
        Decision(delayMs = delay, step = step, inWindow = inWindow, maxInWindow = maxAutoRetries)
    }

    /** 预加载成功：复位原因、退避步进与窗口计数；下次失败从首档重来。 */
    fun onSuccess() = synchronized(lock) {
        lastReason = null
        step = -1
        retryStartsMs.clear()
    }

    /** 将要执行一次自动再预载。计入滚动窗口，但延迟档位仍由 [onFailure] 的裁决驱动。 */
    fun recordAutoRetryStarted() = synchronized(lock) {
        // Pruning before appending keeps the deque limited to starts inside the window.
        pruneAndCount()
        retryStartsMs.addLast(nowMs())
    }

    /** 等同 [onSuccess]。 */
    fun reset() {
        onSuccess()
    }

    companion object
}

/**
 * 基于 `kotlin.time.TimeSource.Monotonic` 的单调时钟。
 *
 * @return 一个调用时返回单调时钟毫秒读数的 `() -> Long` 函数；t=0 在工厂调用时刻。
 */
internal fun monotonicNowMs(): () -> Long {
    // The mark is taken once per factory call, so each returned function counts from its own
    // zero. Readings never go backwards.
    val start = kotlin.time.TimeSource.Monotonic.markNow()
    return { start.elapsedNow().inWholeMilliseconds }
}
