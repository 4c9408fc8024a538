/*
 * Walks every completed part and removes the record of any part whose local file is blank or gone,
 * then removes a task left with no parts.
 */
package com.yy.myuko.shared.domain.cache.usecase

import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * 缓存对账第一步：已完成的分片若本地文件已不在（被系统或用户清掉），删掉它的下载记录；
 * 任务下已无分片时连任务一起删。返回删掉的分片数。
 */
class PruneMissingCachesUseCase(
    private val dao: VideoDownloadDao,
    private val videoDownloadManager: VideoDownloadManager,
) {
    suspend operator fun invoke(): Int {
        var pruned = 0
        for (part in dao.listCompletedParts()) {
            // A blank localPath counts as missing, so such parts are pruned without a file check.
            if (part.localPath.isNotBlank() && SystemFileSystem.exists(Path(part.localPath))) continue
            // The part is paused first so no running job writes it back while its record goes.
            videoDownloadManager.pause(part.id)
            dao.deletePart(part)
            // Example: both parts of one task are missing. The first deletion leaves a part, so
            // the task stays; the second removes the task.
            pruned++
            if (dao.getPartsForTask(part.vid).isEmpty()) dao.getTask(part.vid)?.let { dao.deleteTask(it) }
        }
        return pruned
    }
}
