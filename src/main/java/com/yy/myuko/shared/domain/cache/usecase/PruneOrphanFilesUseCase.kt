/*
 * Removes entries under the download root that no record accounts for, at two levels. A top-level
 * entry whose name is not a known task vid is deleted whole. Inside a known one, each child whose
 * path is not a stored localPath is deleted.
 */
package com.yy.myuko.shared.domain.cache.usecase

import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * 缓存对账第二步：下载目录（`根/视频id/分片id`）里没有下载记录的视频目录和分片目录都删掉。
 * 返回删掉的目录数。
 */
class PruneOrphanFilesUseCase(
    private val dao: VideoDownloadDao,
    private val baseDownloadDir: Path,
) {
    suspend operator fun invoke(): Int {
        if (!SystemFileSystem.exists(baseDownloadDir)) return 0
        val knownVids = dao.listAllTaskVids().map { it.toString() }.toSet()
        // Stored paths go through Path(...).toString(), so both sides of the inner-loop comparison
        // are built the same way.
        val knownPaths = dao.listAllLocalPaths().filter { it.isNotBlank() }.map { Path(it).toString() }.toSet()
        var removed = 0
        for (videoDir in SystemFileSystem.list(baseDownloadDir)) {
            // Any top-level entry, file or directory, is removed when its name is not a known vid,
            // and it counts once however much it held.
            if (videoDir.name !in knownVids) {
                deleteRecursively(videoDir)
                removed++
                continue
            }
            // A known vid that is a plain file is kept and not listed.
            if (SystemFileSystem.metadataOrNull(videoDir)?.isDirectory != true) continue
            for (partDir in SystemFileSystem.list(videoDir)) {
                // Matching is by whole path string, so a part directory survives only if some
                // localPath equals that child's path exactly.
                if (partDir.toString() !in knownPaths) {
                    deleteRecursively(partDir)
                    removed++
                }
            }
        }
        return removed
    }

    /**
     * Depth-first: children are deleted before their parent. Each level has its own runCatching,
     * so a failing child does not stop its siblings, and the caller still counts the entry as
     * removed.
     */
    private fun deleteRecursively(path: Path) {
        runCatching {
            if (SystemFileSystem.metadataOrNull(path)?.isDirectory == true) {
                SystemFileSystem.list(path).forEach { deleteRecursively(it) }
            }
            SystemFileSystem.delete(path, mustExist = false)
        }
    }
}
