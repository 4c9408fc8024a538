/*
 * Turns domain snapshots of video details, play sources and episodes into Room entities and writes
 * them through MediaLibraryDao. Each call is wrapped in safeDbCall, so database exceptions come
 * back as DomainError.Persistence. The clock is injectable and read once per call, so every row
 * written by one call shares one timestamp. Whether an existing row is overwritten is decided by
 * the DAO: by source rank for details, and by the chosen DAO method for sources and episodes.
 */
package com.yy.myuko.shared.data.media

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.media.local.MediaLibraryDao
import com.yy.myuko.shared.data.media.model.EpisodeSnapshotEntity
import com.yy.myuko.shared.data.media.model.PlaySourceEntity
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import com.yy.myuko.shared.domain.media.model.EpisodeSnapshot
import com.yy.myuko.shared.domain.media.model.PlaySourceSnapshot
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import kotlinx.datetime.Clock

/** 媒体库仓库：详情快照写进 video_detail，来源的 rank 决定能否覆盖已有行。 */
class MediaLibraryRepositoryImpl(
    private val dao: MediaLibraryDao,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : MediaLibraryRepository {
    override suspend fun upsertVideoDetail(detail: VideoDetailSnapshot, source: MediaSnapshotSource): Either<DomainError, Unit> =
        dao.safeDbCall {
            // fetchedAt and updatedAt both take this time. source.rank is stored as sourceRank, so
            // the DAO's upsertVideoDetail skips the write when the existing row has a higher rank.
            val now = nowMillis()
            dao.upsertVideoDetail(
                VideoDetailEntity(
                    videoId = detail.videoId,
                    title = detail.title,
                    subTitle = detail.subTitle,
                    coverUrl = detail.coverUrl,
                    coverLocalPath = detail.coverLocalPath,
                    description = detail.description,
                    score = detail.score,
                    totalEpisodes = detail.totalEpisodes,
                    currentEpisodes = detail.currentEpisodes,
                    isFinished = detail.isFinished,
                    categoryName = detail.categoryName,
                    year = detail.year,
                    updateSchedule = detail.updateSchedule,
                    customText = detail.customText,
                    defaultAspectRatio = detail.defaultAspectRatio,
                    videoStatus = detail.videoStatus,
                    sourceRank = source.rank,
                    fetchedAt = now,
                    updatedAt = now,
                ),
            )
        }

    // Returns null when no detail row exists for the id.
    override suspend fun getVideoTitle(videoId: Long): String? = dao.getVideoDetail(videoId)?.title

    override suspend fun upsertPlaySources(
        videoId: Long,
        sources: List<PlaySourceSnapshot>,
        replaceAll: Boolean,
    ): Either<DomainError, Unit> = dao.safeDbCall {
        val now = nowMillis()
        val rows = sources.map { PlaySourceEntity(videoId, it.playerCode, it.playerName, it.sortOrder, now, now) }
        // replaceAll chooses replacePlaySources; otherwise insertPlaySourcesIgnore is used. An
        // empty sources list still reaches the DAO.
        if (replaceAll) dao.replacePlaySources(rows) else dao.insertPlaySourcesIgnore(rows)
    }

    override suspend fun upsertEpisodes(
        videoId: Long,
        playerCode: String,
        episodes: List<EpisodeSnapshot>,
        replaceAll: Boolean,
    ): Either<DomainError, Unit> = dao.safeDbCall {
        val now = nowMillis()
        // Every row is tagged with the given videoId and playerCode, so one call covers one player
        // line of one video.
        val rows = episodes.map { EpisodeSnapshotEntity(videoId, playerCode, it.episodeNum, it.episodeName, now) }
        if (replaceAll) dao.replaceEpisodes(rows) else dao.insertEpisodesIgnore(rows)
    }
}
