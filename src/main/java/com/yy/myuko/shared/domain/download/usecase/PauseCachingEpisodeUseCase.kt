/*
 * Pauses one caching part by delegating to the download task controller.
 */
package com.yy.myuko.shared.domain.download.usecase

/** 暂停一个缓存中的分片。 */
class PauseCachingEpisodeUseCase(
    private val downloadTaskController: DownloadTaskController,
) {
    suspend operator fun invoke(partId: Long) = downloadTaskController.pause(partId)
}
