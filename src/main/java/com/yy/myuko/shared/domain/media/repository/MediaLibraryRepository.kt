package com.yy.myuko.shared.domain.media.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.media.model.EpisodeSnapshot
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.model.PlaySourceSnapshot
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot

/** 本地媒体库：视频详情快照（标题、封面……），供离线列表与播放历史显示。 */
interface MediaLibraryRepository {
    /** 写入详情快照；已有同一视频且来源更可信的快照时保留已有字段。 */
    suspend fun upsertVideoDetail(detail: VideoDetailSnapshot, source: MediaSnapshotSource): Either<DomainError, Unit>

    /** 媒体库里某视频的标题；没有这条详情时为 null。 */
    suspend fun getVideoTitle(videoId: Long): String?

    /** 写入视频的线路列表；[replaceAll] 时覆盖已有行，否则已有的保留。 */
    suspend fun upsertPlaySources(videoId: Long, sources: List<PlaySourceSnapshot>, replaceAll: Boolean): Either<DomainError, Unit>

    /** 写入一条线路的剧集快照；[replaceAll] 时覆盖已有行，否则已有的保留。 */
    suspend fun upsertEpisodes(videoId: Long, playerCode: String, episodes: List<EpisodeSnapshot>, replaceAll: Boolean): Either<DomainError, Unit>
}
