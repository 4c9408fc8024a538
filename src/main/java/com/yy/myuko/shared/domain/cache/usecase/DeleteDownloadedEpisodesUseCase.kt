/*
 * Deletes several parts inside the injected scope and splits their ids into deleted and failed
 * sets.
 */
package com.yy.myuko.shared.domain.cache.usecase

import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 批量删除的结果：删掉的和没删掉的分片。 */
data class DeleteDownloadedEpisodesResult(
    val deletedPartIds: Set<Long>,
    val failedPartIds: Set<Long>,
)

/**
 * 批量删除已下载（或缓存中）的分片。删除在 [scope] 里进行，调用方离开页面也会做完；
 * 删除后记录仍在的分片算失败。
 */
class DeleteDownloadedEpisodesUseCase(
    private val dao: VideoDownloadDao,
    private val downloadTaskController: DownloadTaskController,
    private val scope: CoroutineScope,
) {
    /**
     * async in the injected scope and then await: if the caller is cancelled, only the await
     * stops, while the scope's job keeps deleting.
     */
    suspend operator fun invoke(partIds: Collection<Long>): DeleteDownloadedEpisodesResult =
        scope.async {
            // Parts are handled one at a time, in order. A part fails when the controller returns
            // Left or its record still exists afterwards.
            val failed = partIds.filter { partId ->
                downloadTaskController.delete(partId).isLeft() || dao.getPart(partId) != null
            }.toSet()
            // Duplicate ids collapse in both sets. Example: ids 1, 2, 2 with 2 failing give
            // deleted {1} and failed {2}.
            DeleteDownloadedEpisodesResult(deletedPartIds = partIds.toSet() - failed, failedPartIds = failed)
        }.await()
}
