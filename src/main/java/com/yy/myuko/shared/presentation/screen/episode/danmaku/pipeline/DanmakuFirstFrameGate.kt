package com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * 弹幕首帧门闸：对同一个 `groupTag` 只等待一次首帧，至多 [timeoutMs] 的预算。
 *
 * 这里维护两件状态并用 [lock] 保护：
 *  - [openedTag]：本 tag 已有“首帧达成”或“预算结束”的释放结果；后续重复等待直接跳过。
 *  - [waitingSince] / [waitingTag]：该 tag 第一次等待时取的时间点（默认 [TimeSource.Monotonic]）。
 *    同一 tag 的并发等待共享同一个剩余预算；`waitingSince == null` 时按 0 计已用时间。
 *
 * 释放后写入 [openedTag] 为当前 tag，无论首帧到达还是预算超时，后续同 tag 的 await 都直接返回。
 */
internal class DanmakuFirstFrameGate(
    private val timeoutMs: Long,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {

    /** 开闸原因。 */
    internal enum class Release {
        AlreadyOpen,
        FirstFrame,
        Timeout,
        NoTag,
    }

    private val lock = Any()

    /** 已开闸（首帧达成 或 本轮预算已给过）的 tag。 */
    private var openedTag: String? = null

    /** 当前预算窗口起点。 */
    private var waitingSince: TimeMark? = null

    /** [waitingSince] 对应的 tag。 */
    private var waitingTag: String? = null

    /**
     * 等待该 tag 的首帧，至多剩余预算，并把该 tag 标记为已开闸。
     *
     * - `groupTag == null`：直接返回 [Release.NoTag]。
     * - 已开闸：直接返回 [Release.AlreadyOpen]，不进 [withTimeoutOrNull]。
     * - 否则：在剩余预算内等待 [timeMark] 给出的流发出 `true`，然后开闸。
     */
    suspend fun await(groupTag: String?, timeMark: () -> Flow<Boolean>): Release {
        if (groupTag == null) return Release.NoTag
        val remaining = synchronized(lock) {
            if (openedTag == groupTag) {
                null
            } else {
                // The budget starts only on the first wait for a new tag, and later waits on that
                // tag share it. With timeoutMs=500, a waiter arriving 200 ms later gets 300.
                if (waitingTag != groupTag) {
                    waitingTag = groupTag
                    waitingSince = timeSource.markNow()
                }
                val id = waitingSince?.elapsedNow()?.inWholeMilliseconds ?: 0L
                timeoutMs - id
            }
        }
        if (remaining == null) return Release.AlreadyOpen
        // A spent budget skips waiting and is reported as Timeout.
        val reached = if (remaining <= 0L) null else withTimeoutOrNull(remaining) {
            timeMark().first { it }
        }
        synchronized(lock) {
            // The tag is opened even on timeout, so it gets one budget. A different tag overwrites
            // openedTag, so returning to an earlier tag waits again.
            openedTag = groupTag
            // The window is cleared only if it still belongs to this tag, since another tag may
            // have started its own meanwhile.
            if (waitingTag == groupTag) {
                waitingTag = null
                waitingSince = null
            }
        }
        return if (reached == true) {
            Release.FirstFrame
        } else {
            Release.Timeout
        }
    }

    /** 该 tag 是否已开闸。 */
    fun isOpen(groupTag: String?): Boolean =
        synchronized(lock) { groupTag != null && groupTag == openedTag }
}
