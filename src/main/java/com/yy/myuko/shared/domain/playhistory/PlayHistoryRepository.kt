/*
 * Contract for play history storage that callers use without knowing the backing store.
 * ResolveContinueWatchingUseCase reads getHistoryByVideo and then peekCachedCloudHistory,
 * ReportPlaybackProgressUseCase writes through savePlayHistory, and the playhistory use cases
 * forward deletion, clearing and trimming. Most operations return Either with PlayHistoryError,
 * but retryPendingCloudSync and cleanOldHistory do not. peekCachedCloudHistory and the two Flow
 * getters are the only members that are not suspend functions.
 */
package com.yy.myuko.shared.domain.playhistory

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.PendingCloudSyncResult
import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryResult
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import kotlinx.coroutines.flow.Flow

/** 播放历史仓库：本机记录（按观看者）、云端分页与删除墓碑。 */
interface PlayHistoryRepository {
    /** 本机上该视频最近一条记录；没有时为 Right(null)。 */
    suspend fun getHistoryByVideo(videoId: String?): Either<PlayHistoryError, PlayHistory?>

    /** 最近拉到的云端页里该视频的记录（不发请求）。 */
    fun peekCachedCloudHistory(videoId: String?): PlayHistory?

    /** 当前观看者本机的记录，每个视频一条，最近播放的在前。 */
    suspend fun getLocalVideoHistories(): Either<PlayHistoryError, List<PlayHistory>>

    /** 同 [getLocalVideoHistories]，随本机记录变化重新发出。 */
    fun getRecentVideoHistory(): Flow<List<PlayHistory>>

    /** 最近一条本机记录，作首页"继续观看"。 */
    suspend fun getContinueWatchingItem(): Either<PlayHistoryError, ContinueWatchingItem?>

    /** 云端一页（每个视频一条）；需登录。 */
    suspend fun fetchCloudHistory(pageIndex: Int, pageSize: Int): Either<PlayHistoryError, PlayHistoryResult>

    /** 当前观看者删过的视频（删除墓碑）。 */
    suspend fun getDeleteTombstoneVideoIds(): Either<PlayHistoryError, Set<String>>

    /**
     * Flow of tombstoned video ids, the observable counterpart to getDeleteTombstoneVideoIds.
     */
    fun observeDeleteTombstoneVideoIds(): Flow<Set<String>>

    /** 记一次播放进度；[SavePlayHistoryInput.cloudFlush] 时同时推到云端，失败的留待补推。 */
    suspend fun savePlayHistory(input: SavePlayHistoryInput): Either<PlayHistoryError, Unit>

    /** 删除这些视频的本机记录并立墓碑；登录时同时删云端。 */
    suspend fun deleteHistories(videoIds: Set<String>): Either<PlayHistoryError, Unit>

    /** 清空当前观看者的本机与云端历史。 */
    suspend fun clearAllHistory(): Either<PlayHistoryError, Unit>

    /** 把未推成功的记录再推一次，返回本轮结果。 */
    suspend fun retryPendingCloudSync(): PendingCloudSyncResult

    /** 按条数上限裁掉旧记录。 */
    suspend fun cleanOldHistory()

    /** 把旧版数据库里的记录搬进媒体库；已搬过时什么也不做。 */
    suspend fun migrateLegacyHistory(): Either<PlayHistoryError, Int>
}
