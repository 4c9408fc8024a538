/*
 * Declares the Room access to download tasks, their parts and the two media-snapshot export
 * tables. Most members are queries whose SQL lives in the generated class. Two default methods
 * combine them into multi-step operations. Per-part updates such as progress, status, failure and
 * source credentials are keyed by part id, while size and access time are keyed by task vid.
 * replaceLegacyTask depends on its order of calls because of the cascading foreign key from parts
 * to tasks.
 */
package com.yy.myuko.business.videodownload.persistence

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/** Reads and writes download tasks and parts; [VideoDownloadDao_Impl] holds the SQL. */
@Dao
interface VideoDownloadDao {
    suspend fun insertTask(task: VideoTaskEntity)
    suspend fun insertTaskIgnore(task: VideoTaskEntity)
    suspend fun insertPart(part: VideoPartEntity): Long
    suspend fun insertPartIgnore(part: VideoPartEntity): Long
    suspend fun deleteTask(task: VideoTaskEntity)
    suspend fun deletePart(part: VideoPartEntity)

    /** Empties both media-snapshot export tables. */
    suspend fun clearMediaSnapshotExport() {
        deleteAllMediaSnapshotExportTasks()
        deleteAllMediaSnapshotExportParts()
    }

    suspend fun deleteAllMediaSnapshotExportTasks()
    suspend fun deleteAllMediaSnapshotExportParts()

    /** Replaces the task stored under [legacyVid] with [task], moving its parts over. */
    suspend fun replaceLegacyTask(legacyVid: Long, task: VideoTaskEntity) {
        // The parts are read before the task is deleted: the part table's foreign key cascades
        // deletes from the task, so afterwards there would be none to move.
        val parts = getPartsForTask(legacyVid)
        getTask(legacyVid)?.let { deleteTask(it) }
        // The new task is inserted before the parts, because each part's vid must reference an
        // existing task row.
        insertTask(task)
        // copy keeps each part's id and every other field; only vid is pointed at the new task.
        parts.forEach { insertPart(it.copy(vid = task.vid)) }
    }

    suspend fun updateTaskSize(vid: Long, totalSizeBytes: Long)
    suspend fun updateProgress(id: Long, progress: Float, downloadedBytes: Long, totalBytes: Long, hlsSegmentIndex: Int, updatedAt: Long)
    suspend fun updateProtocolInfo(id: Long, protocolType: String?, mediaFileExt: String?, hlsSegmentCount: Int, updatedAt: Long)
    suspend fun updateStatus(id: Long, status: String, updatedAt: Long)
    suspend fun pauseWithReason(id: Long, errorMessage: String, updatedAt: Long)
    suspend fun pauseClearingReason(id: Long, updatedAt: Long)
    suspend fun updateFailure(id: Long, errorMessage: String?, updatedAt: Long)
    suspend fun updateErrorMessage(id: Long, errorMessage: String?, updatedAt: Long)
    suspend fun updateSourceCredential(id: Long, sourceUrl: String, headersJson: String?, updatedAt: Long)
    suspend fun updateSourceInspection(id: Long, sourceFingerprint: String?, protocolType: String?, mediaFileExt: String?, hlsSegmentCount: Int, updatedAt: Long)
    suspend fun updateLastAccessed(vid: Long, lastAccessedAt: Long)
    suspend fun prepareRetryFromBeginning(id: Long, sourceUrl: String, headersJson: String?, sourceFingerprint: String?, updatedAt: Long)
    suspend fun prepareWaitingFromBeginning(id: Long, updatedAt: Long)
    suspend fun prepareRetryPreservingCheckpoint(
        id: Long,
        sourceUrl: String,
        headersJson: String?,
        sourceFingerprint: String,
        protocolType: String,
        mediaFileExt: String?,
        hlsSegmentCount: Int,
        updatedAt: Long,
    )

    fun observeAllTasks(): Flow<List<VideoTaskWithParts>>
    suspend fun getTask(vid: Long): VideoTaskEntity?
    suspend fun listMappedLegacyVids(): List<LegacyVidProjection>
    suspend fun listMediaSnapshotExportTasks(): List<MediaSnapshotExportTaskEntity>
    suspend fun listMediaSnapshotExportParts(): List<MediaSnapshotExportPartEntity>
    fun observePart(id: Long): Flow<VideoPartEntity?>
    suspend fun getPart(id: Long): VideoPartEntity?
    suspend fun getStorageFullPausedParts(errorMessagePattern: String): List<VideoPartEntity>
    suspend fun getPartsForTask(vid: Long): List<VideoPartEntity>
    suspend fun getInFlightParts(): List<VideoPartEntity>
    suspend fun getUnfinishedParts(): List<VideoPartEntity>
    suspend fun listCompletedParts(): List<VideoPartEntity>
    suspend fun listAllLocalPaths(): List<String>
    suspend fun listAllTaskVids(): List<Long>
}
