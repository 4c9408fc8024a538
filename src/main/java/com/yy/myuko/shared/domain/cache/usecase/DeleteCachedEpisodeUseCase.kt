/*
 * Deletes one cached part by delegating to the download task controller, and returns its
 * CacheError or Unit unchanged.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController

/** 删除一个缓存分片（停下传输、删记录与文件）。 */
class DeleteCachedEpisodeUseCase(
    private val downloadTaskController: DownloadTaskController,
) {
    suspend operator fun invoke(partId: Long): Either<CacheError, Unit> = downloadTaskController.delete(partId)
}
