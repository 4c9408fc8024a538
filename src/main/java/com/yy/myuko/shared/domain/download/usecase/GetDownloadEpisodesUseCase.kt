/*
 * Delegates to the repository for a video's downloadable episodes on one line code, adding
 * nothing.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.download.DownloadRepository

/** 读某视频在某线路下可下载的剧集。 */
class GetDownloadEpisodesUseCase(private val repository: DownloadRepository) {
    suspend operator fun invoke(videoId: Long, code: String) = repository.getDownloadEpisodes(videoId, code)
}
