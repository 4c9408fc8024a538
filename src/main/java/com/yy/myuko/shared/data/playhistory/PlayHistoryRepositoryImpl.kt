/*
 * Keeps play history per viewer in the local database and mirrors it to the cloud for logged-in
 * users. The viewer key is "user:<id>" when a user id is stored and "guest" otherwise, and local
 * reads, deletes and tombstones are filtered by it. A save writes to the database first and then
 * queues one sync request per video in an in-memory map guarded by a Mutex, which
 * retryPendingCloudSync drains. Deletes clear the cloud first when logged in, then drop local rows
 * and write tombstones; saving the same video again lifts its tombstone.
 */
package com.yy.myuko.shared.data.playhistory

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.playhistory.api.PlayHistoryApi
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistorySyncOutboxDao
import com.yy.myuko.shared.data.playhistory.mapper.toDomain
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryBatchDeleteRequest
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryListRequest
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistorySyncRequest
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.error.toPlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.playhistory.model.PendingCloudSyncResult
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryResult
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * 播放历史仓库。
 *
 * - 本机记录在媒体库的 play_history 表，按观看者（登录用户或游客）分开；标题与封面写进媒体库的详情表；
 * - 云端经 [PlayHistoryApi]；上报失败的记录留在待推队列里，[retryPendingCloudSync] 再推；
 * - 删除时立墓碑，合并云端页时滤掉。
 */
class PlayHistoryRepositoryImpl(
    private val recordDao: PlayHistoryRecordDao,
    private val syncOutboxDao: PlayHistorySyncOutboxDao,
    private val api: PlayHistoryApi,
    private val authSettings: AuthSettings,
    private val deviceRepository: DeviceRepository,
    private val mediaLibraryRepository: MediaLibraryRepository,
    private val legacyDao: PlayHistoryDao? = null,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : PlayHistoryRepository {
    // In-memory cache of fetched cloud history by videoId. fetchCloudHistory fills it, and deletes
    // and clears prune it. It is guarded by synchronized blocks rather than pendingLock and is not
    // persisted.
    private val lastCloudPage = HashMap<String, PlayHistory>()
    private val pendingLock = Mutex()
    // Pending cloud syncs keyed by videoId. A newer save for the same video replaces the older
    // request, and insertion order sets the resend order. The map lives only in memory, so it is
    // empty after a restart.
    private val pending = LinkedHashMap<String, PlayHistorySyncRequest>()

    // A missing or blank user id counts as a guest: "42" gives "user:42", while "" gives "guest".
    private fun viewerKey(): String = authSettings.readUserId()?.takeIf { it.isNotBlank() }?.let { "user:$it" } ?: GUEST

    private fun isLoggedIn(): Boolean = viewerKey() != GUEST

    override suspend fun getHistoryByVideo(videoId: String?): Either<PlayHistoryError, PlayHistory?> {
        // A null or non-numeric id returns Right(null) rather than an error.
        val id = videoId?.toLongOrNull() ?: return null.right()
        // The row is returned only when it belongs to the current viewer; another viewer's row
        // reads as no history.
        return db { recordDao.getHistoryByVideo(id)?.takeIf { it.record.viewerKey == viewerKey() }?.toDomain() }
    }

    override fun peekCachedCloudHistory(videoId: String?): PlayHistory? =
        videoId?.let { synchronized(lastCloudPage) { lastCloudPage[it] } }

    override suspend fun getLocalVideoHistories(): Either<PlayHistoryError, List<PlayHistory>> {
        val viewer = viewerKey()
        // Filters to the current viewer, then newestFirst keeps one entry per video, the one with
        // the latest updatedAt.
        return db { recordDao.getAllRecentVideoHistory().filter { it.record.viewerKey == viewer }.map { it.toDomain() }.newestFirst() }
    }

    override fun getRecentVideoHistory(): Flow<List<PlayHistory>> =
        recordDao.getRecentVideoHistory().map { rows ->
            val viewer = viewerKey()
            rows.filter { it.record.viewerKey == viewer }.map { it.toDomain() }.newestFirst()
        }

    // After newestFirst the first item is the most recently updated video; an empty history yields
    // null.
    override suspend fun getContinueWatchingItem(): Either<PlayHistoryError, ContinueWatchingItem?> =
        getLocalVideoHistories().map { list ->
            list.firstOrNull()?.let {
                ContinueWatchingItem(it.videoId, it.videoTitle, it.coverUrl, it.playerCode, it.episodeNum, it.episodeName, it.playPositionMs, it.durationMs)
            }
        }

    override suspend fun fetchCloudHistory(pageIndex: Int, pageSize: Int): Either<PlayHistoryError, PlayHistoryResult> {
        // Guests get UserNotLoggedIn without any network call.
        if (!isLoggedIn()) return PlayHistoryError.UserNotLoggedIn.left()
        val viewer = viewerKey()
        return api.getPlayHistory(PlayHistoryListRequest(pageIndex = pageIndex, pageSize = pageSize, distinctVideo = true))
            .mapLeft { it.toPlayHistoryError() }
            .map { data ->
                val histories = data.playHistorys.map { it.toDomain(viewer) }
                // Adds this page to the cache without clearing earlier entries, so entries from
                // earlier pages stay until a delete or clear.
                synchronized(lastCloudPage) { histories.forEach { lastCloudPage[it.videoId] = it } }
                // Without page info, total falls back to this page's size and pages falls back to
                // 1.
                PlayHistoryResult(
                    success = data.success,
                    message = data.message,
                    histories = histories,
                    total = data.pageinfo?.total ?: histories.size,
                    pages = data.pageinfo?.pages ?: 1,
                )
            }
    }

    override suspend fun getDeleteTombstoneVideoIds(): Either<PlayHistoryError, Set<String>> =
        db { recordDao.getDeleteTombstones(viewerKey()).map { it.videoId.toString() }.toSet() }

    override fun observeDeleteTombstoneVideoIds(): Flow<Set<String>> =
        recordDao.observeDeleteTombstones(viewerKey()).map { list -> list.map { it.videoId.toString() }.toSet() }

    override suspend fun savePlayHistory(input: SavePlayHistoryInput): Either<PlayHistoryError, Unit> {
        // A non-numeric videoId fails before anything is written.
        val id = input.videoId.toLongOrNull() ?: return PlayHistoryError.SaveFailed("无效的视频").left()
        val viewer = viewerKey()
        val now = nowMillis()
        // Title and cover go to the media library only when a title is given, and a blank cover is
        // stored as null.
        if (input.videoTitle.isNotBlank()) {
            mediaLibraryRepository.upsertVideoDetail(
                VideoDetailSnapshot(videoId = id, title = input.videoTitle, coverUrl = input.coverUrl.ifBlank { null }),
                MediaSnapshotSource.PLAY_HISTORY,
            )
        }
        val saved = db {
            // The existing row for the same video, player code and episode name keeps its original
            // createdAt.
            val existing = recordDao.getHistoryByEpisode(id, input.playerCode, input.episodeName)?.record
            // updatedAt takes lastPlayTime when it is positive and now otherwise; for example, a
            // lastPlayTime of 0 gives the current time.
            recordDao.upsert(
                PlayHistoryRecordEntity(
                    viewerKey = viewer,
                    videoId = id,
                    playerCode = input.playerCode,
                    episodeName = input.episodeName,
                    episodeNum = input.episodeNum,
                    playPositionMs = input.positionMs,
                    durationMs = input.durationMs,
                    createdAt = existing?.createdAt ?: now,
                    updatedAt = input.lastPlayTime.takeIf { it > 0 } ?: now,
                ),
            )
            // Playing a video again lifts its delete tombstone.
            recordDao.deleteTombstoneByKey(viewer, id)
        }
        // A failed local save never queues a cloud sync, and neither does a guest; the local
        // result is returned as it is.
        if (saved.isLeft() || !isLoggedIn()) return saved
        // playStatus is 2 when the position has reached a positive duration, for example 60000 of
        // 60000 ms, and 1 otherwise, including a duration of 0. If the device id lookup fails, an
        // empty deviceId is sent instead of failing the save.
        val request = PlayHistorySyncRequest(
            videoId = input.videoId,
            episodeNum = input.episodeNum,
            playProgress = input.positionMs,
            playDuration = input.durationMs,
            lastPlayTime = input.lastPlayTime.takeIf { it > 0 } ?: now,
            videoSource = input.playerCode,
            totalDuration = input.durationMs,
            playStatus = if (input.durationMs > 0 && input.positionMs >= input.durationMs) 2 else 1,
            deviceId = runCatching { deviceRepository.getDeviceId() }.getOrDefault(""),
            platform = "android",
            reportSource = "player",
            appVersion = "",
        )
        // Replaces any earlier pending request for the same video. The lock is released before the
        // flush below, which matters because Mutex is not reentrant and retryPendingCloudSync
        // takes it again.
        pendingLock.withLock { pending[input.videoId] = request }
        // With cloudFlush the whole queue is pushed, not only this request, and the outcome does
        // not change the returned result.
        if (input.cloudFlush) retryPendingCloudSync()
        return saved
    }

    override suspend fun deleteHistories(videoIds: Set<String>): Either<PlayHistoryError, Unit> {
        // An empty set does nothing and makes no network call.
        if (videoIds.isEmpty()) return Unit.right()
        if (isLoggedIn()) {
            // For logged-in users a cloud failure returns early, leaving local rows, pending syncs
            // and the cache untouched.
            api.batchDelete(PlayHistoryBatchDeleteRequest(videoIds.toList())).onLeft { return it.toPlayHistoryError().left() }
        }
        val viewer = viewerKey()
        val now = nowMillis()
        // Dropping the pending syncs keeps a queued request for a deleted video from being sent
        // afterwards.
        pendingLock.withLock { videoIds.forEach { pending.remove(it) } }
        synchronized(lastCloudPage) { videoIds.forEach { lastCloudPage.remove(it) } }
        return db {
            // Non-numeric ids are skipped locally, although they were still sent in the cloud
            // delete. Each numeric id gets a tombstone stamped with now.
            videoIds.mapNotNull { it.toLongOrNull() }.forEach { id ->
                recordDao.deleteByViewerAndVideo(viewer, id)
                recordDao.upsertDeleteTombstone(PlayHistoryTombstoneEntity(viewer, id, now))
            }
        }
    }

    override suspend fun clearAllHistory(): Either<PlayHistoryError, Unit> {
        // Same order as deleteHistories: the cloud is cleared first, and a failure stops before
        // any local change.
        if (isLoggedIn()) api.clearAll().onLeft { return it.toPlayHistoryError().left() }
        val viewer = viewerKey()
        val now = nowMillis()
        pendingLock.withLock { pending.clear() }
        synchronized(lastCloudPage) { lastCloudPage.clear() }
        return db {
            // Only the current viewer's rows are removed and tombstoned; other viewers' history
            // stays.
            val rows = recordDao.getAllRecentVideoHistory().filter { it.record.viewerKey == viewer }
            rows.forEach { row ->
                recordDao.deleteByViewerAndVideo(viewer, row.record.videoId)
                recordDao.upsertDeleteTombstone(PlayHistoryTombstoneEntity(viewer, row.record.videoId, now))
            }
        }
    }

    // Holds pendingLock for the whole pass, so a save that queues a request waits until the
    // network calls finish.
    override suspend fun retryPendingCloudSync(): PendingCloudSyncResult = pendingLock.withLock {
        // Guests send nothing; the queue is kept and its size is reported as remaining.
        if (!isLoggedIn()) return PendingCloudSyncResult(remaining = pending.size)
        var sent = 0
        var failed = 0
        // Iterates over a copy of the entries so that removing sent ones does not disturb the
        // loop. Failed requests stay for the next call.
        pending.entries.toList().forEach { (videoId, request) ->
            if (api.syncPlayHistory(request).isRight()) {
                pending.remove(videoId)
                sent++
            } else {
                failed++
            }
        }
        PendingCloudSyncResult(sent = sent, failed = failed, remaining = pending.size)
    }

    override suspend fun cleanOldHistory() {
        // The Either from db is dropped, so a failure here is not reported to the caller.
        db {
            recordDao.cleanExcessVideos()
            recordDao.cleanExcessEpisodesPerVideo()
        }
    }

    override suspend fun migrateLegacyHistory(): Either<PlayHistoryError, Int> {
        // Without a legacy DAO there is nothing to migrate, and the count is 0.
        val legacy = legacyDao ?: return 0.right()
        return db {
            val rows = legacy.listAllRows()
            val tombstones = legacy.listAllTombstoneRows()
            // Legacy rows whose videoId is not numeric are dropped; all other fields are copied
            // positionally.
            recordDao.insertIgnore(rows.mapNotNull { row ->
                val id = row.videoId.toLongOrNull() ?: return@mapNotNull null
                PlayHistoryRecordEntity(row.viewerKey, id, row.playerCode, row.episodeName, row.episodeNum, row.playPositionMs, row.durationMs, row.createdAt, row.updatedAt)
            })
            recordDao.insertTombstoneIgnore(tombstones.mapNotNull { t ->
                t.videoId.toLongOrNull()?.let { PlayHistoryTombstoneEntity(t.viewerKey, it, t.deletedAt) }
            })
            // Titles and covers are copied once per video, taken from the first row with a
            // non-blank title.
            rows.filter { it.videoTitle.isNotBlank() }.distinctBy { it.videoId }.forEach { row ->
                row.videoId.toLongOrNull()?.let { id ->
                    mediaLibraryRepository.upsertVideoDetail(
                        VideoDetailSnapshot(videoId = id, title = row.videoTitle, coverUrl = row.coverUrl.ifBlank { null }),
                        MediaSnapshotSource.LEGACY,
                    )
                }
            }
            // Rows are removed only after all of them stand in the media library, so a failed run
            // is tried again at the next start.
            legacy.deleteAllRows()
            legacy.deleteAllTombstoneRows()
            // Returns the number of legacy rows read, including any dropped for a non-numeric id.
            rows.size
        }
    }

    // Example: two episodes of video 7 updated at 100 and 300, plus video 9 updated at 200, give
    // [7@300, 9@200].
    private fun List<PlayHistory>.newestFirst(): List<PlayHistory> =
        groupBy { it.videoId }.map { (_, same) -> same.maxBy { it.updatedAt } }.sortedByDescending { it.updatedAt }

    // CancellationException is rethrown so that cancellation is not reported as a load or save
    // failure. Other exceptions become Persistence errors mapped to PlayHistoryError.
    private suspend fun <T> db(block: suspend () -> T): Either<PlayHistoryError, T> = try {
        block().right()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DomainError.Persistence(e).toPlayHistoryError().left()
    }

    private companion object {
        const val GUEST = "guest"
    }
}
