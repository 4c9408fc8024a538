package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/**
 * 批量下载的分集开始下载时缓存其弹幕，供离线播放。返回是否已缓存；为 false 时下次开始下载再试。
 */
class CacheDownloadedEpisodeDanmakuUseCase(
    private val danmakuRepository: DanmakuRepository,
) {
    suspend operator fun invoke(key: EpisodeKey): Boolean {
        // The danmaku repository offers no episode list to store and no offline store exists, so
        // there is nothing to cache yet; the episode stays marked as not cached.
        return false
    }
}
