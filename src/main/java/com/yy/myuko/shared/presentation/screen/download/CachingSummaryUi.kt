/*
 * Derives display state from per-state task counts: a total, a one-word status label and a joined
 * summary line.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

@Stable
data class CachingSummaryUi(
    val activeCount: Int,
    val waitingCount: Int,
    val totalProgress: Float,
    val failedCount: Int = 0,
    val pausedCount: Int = 0,
    val failureReason: DownloadFailureReason = DownloadFailureReason.UNKNOWN,
) {
    val hasCachingTasks: Boolean get() = taskCount > 0
    /**
     * Sums all four counts. hasCachingTasks relies on it, so a summary with only failed tasks
     * still reports caching tasks.
     */
    val taskCount: Int get() = activeCount + waitingCount + pausedCount + failedCount

    /** 是否仅有失败任务（无排队/下载中/暂停） */
    val isFailureOnly: Boolean get() = failedCount > 0 &&
        activeCount == 0 && waitingCount == 0 && pausedCount == 0

    /** 状态标签：优先级 下载中 > 排队中 > 已暂停 > 失败 */
    val statusText: String
        get() = when {
            activeCount > 0 -> "下载中"
            waitingCount > 0 -> "排队中"
            pausedCount > 0 -> "已暂停"
            // Reached only when the active, waiting and paused counts are all zero, so the
            // reason-specific text appears only when failed tasks are all that remain.
            failedCount > 0 -> downloadFailureSummaryText(failureReason)
            else -> ""
        }

    val summaryText: String
        get() {
            val parts = buildList {
                if (activeCount > 0) add("${activeCount}个下载中")
                if (waitingCount > 0) add("${waitingCount}个排队中")
                if (pausedCount > 0) add("${pausedCount}个已暂停")
                if (failedCount > 0) add("${failedCount}个失败")
            }
            // For example, 2 active, 0 waiting, 0 paused and 1 failed gives "2个下载中，1个失败". All zero
            // leaves parts empty and yields the fallback text.
            return parts.joinToString("，").ifEmpty { "无正在缓存的任务" }
        }
}
