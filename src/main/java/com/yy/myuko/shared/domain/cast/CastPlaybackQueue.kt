/*
 * Holds a fixed playlist for casting: the whole catalog and the current episode, identified by
 * both name and number. episodes and adjacentEpisode each read the episode list for
 * preferredPlayerCode and reduce every entry to a name and number pair.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 播放列表（冻结快照）：[playCatalog] 整份 catalog + 当前集指针。
 * [adjacentEpisode] 按**集身份**（集名 + 集号）定位当前集。
 *
 * [preferredPlayerCode] = 取集列表时使用的线路编码（默认即 [playerCode]）。
 */
data class CastPlaybackQueue(
    val videoId: String,
    val videoTitle: String,
    val coverUrl: String = "",
    val playCatalog: PlayCatalog,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val quality: VideoQuality,
    /** 可选清晰度列表（默认只含 [quality]） */
    val qualities: List<VideoQuality> = listOf(quality),
    val durationMillis: Long = 0L,
    val preferredPlayerCode: String = playerCode,
    /** 播放倍速 */
    val playbackSpeed: Float = 1f,
) {
    fun episodes(): List<CastQueueEpisode> =
        playCatalog.getEpisodes(preferredPlayerCode).map { CastQueueEpisode(it.episodeName, it.episodeNum) }

    /** 当前集 ± [offset] 的相邻集，按**集身份**定位；当前集不在 catalog 或越界 → null */
    fun adjacentEpisode(offset: Int): CastQueueEpisode? {
        val episodes = playCatalog.getEpisodes(preferredPlayerCode)
        // Both fields must match, so two entries that share a number but have different names are
        // not confused. The first match wins.
        val index = episodes.indexOfFirst {
            it.episodeNum == episodeNum && it.episodeName == episodeName
        }
        // If the current episode is missing from the list, the result is null instead of an offset
        // from the start.
        if (index < 0) return null
        // getOrNull turns an out-of-range target into null, for example index 0 with offset -1.
        return episodes.getOrNull(index + offset)
            ?.let { CastQueueEpisode(it.episodeName, it.episodeNum) }
    }
}
