/*
 * Batch task states: COMPLETED, FAILED and CANCELLED are terminal, and of those only FAILED is not
 * removable.
 */
package com.yy.myuko.shared.domain.download.model

/** 批量下载任务状态。 */
enum class BatchDownloadTaskStatus {
    WAITING,
    WAITING_RETRY,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED;

    /** 已结束：完成、失败或取消。 */
    fun isTerminal(): Boolean = this == COMPLETED || this == FAILED || this == CANCELLED

    /** 已完成或已取消，可从列表移除。 */
    fun isFinishedAndRemovable(): Boolean = this == COMPLETED || this == CANCELLED
}
