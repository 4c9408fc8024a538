package com.yy.myuko.business.videodownload

/**
 * 下载任务失败原因字符串的首段哨兵码判定。判定一律用 [String.startsWith] 前缀，
 * 尾段内容可变，不能用全等。
 */
internal object DownloadErrorMarkers {
    /** 存储空间不足导致的失败。 */
    fun isStorageFull(errorMessage: String?) =
        errorMessage?.startsWith("STORAGE_FULL") == true

    /** 离线导致的暂停。 */
    fun isOfflinePaused(errorMessage: String?) =
        errorMessage?.startsWith("OFFLINE_PAUSED") == true

    /** 排队等待恢复的停住项。 */
    fun isRecoveryQueued(errorMessage: String?) =
        errorMessage?.startsWith("RECOVERY_QUEUED") == true

    /** RECOVERY_QUEUED 与 CONCURRENCY_WAIT 两种停住码的并集。 */
    fun isQueuedWhilePaused(errorMessage: String?) =
        isRecoveryQueued(errorMessage) ||
            isConcurrencyWait(errorMessage)

    /** 因并发上限而等待的停住项。 */
    fun isConcurrencyWait(errorMessage: String?) =
        errorMessage?.startsWith("CONCURRENCY_WAIT") == true
}
