package com.yy.myuko.shared.data.cache

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository

/**
 * Download identity kept per (video, player, episode): the episode's source id as the kept detail
 * page knew it when the download started. A local copy whose recorded source id differs from the
 * remote episode's is stale online; offline it is still played.
 */
class DownloadIdentityGuardImpl(
    settingsFactory: Settings.Factory,
    private val snapshotRepository: VideoDetailSnapshotRepository,
) : DownloadIdentityGuard {
    private val settings = settingsFactory.create("download_identity")

    override suspend fun currentEpisode(videoId: String, playerCode: String, episodeNum: Int): Episode? =
        snapshotRepository.peekFirstFrame(videoId)?.episodes
            ?.takeIf { it.playerCode == playerCode }
            ?.episodes
            ?.firstOrNull { it.episodeNum == episodeNum }

    override fun verdict(entry: CachedEpisodeEntry, episode: Episode): DownloadIdentityGuard.StaleVerdict {
        val recorded = settings.getStringOrNull(key(entry.videoId.toString(), entry.playerCode, entry.episodeNum))
        val stale = recorded != null && episode.sourceId.isNotEmpty() && recorded != episode.sourceId
        return DownloadIdentityGuard.StaleVerdict(staleWhenOnline = stale, staleWhenOffline = false)
    }

    override suspend fun recordDownload(videoId: Long, seriesId: String, episodeNum: Int, qualityCode: String) {
        val sourceId = currentEpisode(videoId.toString(), seriesId, episodeNum)?.sourceId?.takeIf { it.isNotEmpty() } ?: return
        settings.putString(key(videoId.toString(), seriesId, episodeNum), sourceId)
    }

    private fun key(videoId: String, playerCode: String, episodeNum: Int) = "$videoId:$playerCode:$episodeNum"
}
