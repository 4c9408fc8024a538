/*
 * Serializes retries of pending cloud sync through one Mutex held by each flusher instance.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PendingCloudSyncResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 一次推完积压的播放记录；并发的调用排队，不会把同一批推两遍。 */
class PlayHistoryBatchFlusher(private val repository: PlayHistoryRepository) {
    /**
     * It only guards calls made through this instance.
     */
    private val mutex = Mutex()

    /**
     * A second caller waits for the first to finish, then runs its own retry.
     */
    suspend fun flush(): PendingCloudSyncResult = mutex.withLock { repository.retryPendingCloudSync() }
}
