/*
 * Runs one queued batch download task through the coordinator and then frees its slot. run calls
 * runTask for the session and episode, logs ordinary exceptions and rethrows cancellation. It
 * always removes key from activeJobs under schedulerMutex, and reschedules ownerKey only when
 * runTask returned true.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 单条排队到并发下载 worker 的任务。
 */
internal class BatchDownloadTaskJob(
    private val coordinator: BatchDownloadCoordinator,
    private val session: BatchDownloadSession,
    private val task: BatchDownloadTask,
    private val ownerKey: String,
    private val key: BatchDownloadCoordinator.TaskKey
) {
    suspend fun run() {
        var started = false
        try {
            // If runTask throws, started stays false, so no further scheduling follows.
            started = coordinator.runTask(sessionId = session.sessionId, episodeNum = task.episodeNum)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 普通异常只记录日志，不向外抛出。
            coordinator.logger.e(e) {
                "批量下载子任务异常 session=${session.sessionId} ep=${task.episodeNum}"
            }
        } finally {
            // 无论结果如何都从 activeJobs 中移除；仅在正常完成且返回 true 时继续调度同 ownerKey 的任务。
            withContext(NonCancellable) {
                // NonCancellable lets a cancelled job still take the lock and remove its key.
                coordinator.schedulerMutex.withLock {
                    coordinator.activeJobs.remove(key)
                }
            }
            if (started) coordinator.scheduleAvailable(ownerKey)
        }
    }
}
