/*
 * Passes straight through to the repository's cache list call and returns its Either unchanged.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.download.DownloadRepository

/** 读服务端的缓存概览（正在缓存汇总与已缓存剧集分组）。 */
class GetCacheListUseCase(private val repository: DownloadRepository) {
    suspend operator fun invoke() = repository.getCacheList()
}
