/*
 * Resumes a caching part through the download task controller.
 */
package com.yy.myuko.shared.domain.download.usecase

/** 继续一个暂停或失败的缓存分片。 */
class ResumeCachingEpisodeUseCase(
    private val downloadTaskController: DownloadTaskController,
) {
    suspend operator fun invoke(partId: Long) = downloadTaskController.resume(partId)
}
