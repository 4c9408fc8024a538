/*
 * Lets the cache layer compare a downloaded episode with the remote one. Downloads are recorded,
 * current remote episodes are fetched, and verdict gives separate online and offline staleness.
 * The extensions below read only the online flag. None switches checking off by never reporting
 * stale and recording nothing.
 */
package com.yy.myuko.shared.domain.cache

import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.playback.model.Episode

/**
 * 下载身份校验：下载时记下剧集身份，之后判断本地缓存是否仍是远端当前剧集的同代产物。
 */
interface DownloadIdentityGuard {
    /** 远端当前的该集；查不到时为 null。 */
    suspend fun currentEpisode(videoId: String, playerCode: String, episodeNum: Int): Episode?

    /** 本地条目相对 [episode] 是否过期（在线 / 离线分别判定）。 */
    fun verdict(entry: CachedEpisodeEntry, episode: Episode): StaleVerdict

    /** 记下一次下载的身份。 */
    suspend fun recordDownload(videoId: Long, seriesId: String, episodeNum: Int, qualityCode: String)

    data class StaleVerdict(
        val staleWhenOnline: Boolean,
        val staleWhenOffline: Boolean,
    )

    /** 不做身份校验：从不判为过期，也不记录。 */
    object None : DownloadIdentityGuard {
        // Null here means callers get no remote episode to compare against.
        override suspend fun currentEpisode(videoId: String, playerCode: String, episodeNum: Int): Episode? = null

        override fun verdict(entry: CachedEpisodeEntry, episode: Episode): StaleVerdict =
            StaleVerdict(staleWhenOnline = false, staleWhenOffline = false)

        override suspend fun recordDownload(videoId: Long, seriesId: String, episodeNum: Int, qualityCode: String) = Unit
    }
}

/** 在线播放时该条目是否已过期。 */
fun DownloadIdentityGuard.isStale(entry: CachedEpisodeEntry, episode: Episode): Boolean =
    verdict(entry, episode).staleWhenOnline

/** 去掉相对远端同集已过期的本地条目；远端没有的集保留。 */
fun DownloadIdentityGuard.dropStale(
    remoteEpisodes: List<Episode>,
    cachedEntries: List<CachedEpisodeEntry>,
): List<CachedEpisodeEntry> {
    // If remoteEpisodes repeats an episodeNum, associateBy keeps the last one.
    val remoteByNum = remoteEpisodes.associateBy { it.episodeNum }
    // An entry is dropped only when a remote episode with its number exists and isStale is true.
    // Example: cached episodes 1 and 2 with only remote 1 keeps 2 without checking it.
    return cachedEntries.filterNot { entry -> remoteByNum[entry.episodeNum]?.let { isStale(entry, it) } == true }
}
