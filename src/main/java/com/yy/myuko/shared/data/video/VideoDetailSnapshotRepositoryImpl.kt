/*
 * Reads and writes detail-page snapshots in VideoDetailPageCacheSettings. Entries are keyed by an
 * owner string taken from the login state, by video id, and for episode lists also by player code.
 * Writes are skipped for a null owner, and storage errors on write are swallowed. peekFirstFrame
 * rebuilds a domain snapshot from the stored detail plus the most recently written episode list.
 * invalidateAllStrong marks the stored strong entries at the current time and then advances the
 * in-memory epoch.
 */
package com.yy.myuko.shared.data.video

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.resolve.model.EpisodeApiItem
import com.yy.myuko.shared.data.resolve.model.toDomainEpisode
import com.yy.myuko.shared.data.video.mapper.toVideoDetailWithPlayers
import com.yy.myuko.shared.data.video.local.VideoDetailPageCacheSettings
import com.yy.myuko.shared.data.video.model.VideoInfoApiItem
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.video.DetailPageSnapshot
import com.yy.myuko.shared.domain.video.EpisodeListSnapshot
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import java.util.concurrent.atomic.AtomicLong

/**
 * 详情页快照：把拉到的详情与线路目录按属主（登录用户或游客）写进磁盘缓存
 * [VideoDetailPageCacheSettings]。属主未知（登录态未定）时不写。
 * [strongEpoch] 在强快照整体失效时递增，内存缓存据此清空。
 */
class VideoDetailSnapshotRepositoryImpl internal constructor(
    private val settings: VideoDetailPageCacheSettings,
    private val authSessionManager: AuthSessionManager?,
    private val nowMs: () -> Long = { currentTimeMillis() },
) : VideoDetailSnapshotRepository {
    // Starts at 0 for each instance and is not persisted, so it only counts invalidations made
    // since this instance was created.
    private val epoch = AtomicLong(0L)

    /** "user:<id>"、"guest"；登录态未知或没有会话管理时为 null。 */
    fun ownerKey(): String? = when (val state = authSessionManager?.loginState?.value) {
        is LoginState.LoggedIn -> state.userId?.let { "user:$it" }
        // Logged-out users share the guest key. A logged-in state whose userId is null falls
        // through to null, so nothing is recorded for it.
        LoginState.LoggedOut -> GUEST
        else -> null
    }

    /** 日志用的属主类别：user / guest / null。 */
    fun ownerCategory(owner: String?): String = when {
        // Returns only the category and never the user id itself.
        owner == null -> "null"
        owner == GUEST -> "guest"
        else -> "user"
    }

    fun strongEpoch(): Long = epoch.get()

    fun recordDetail(owner: String?, videoId: String, detail: VideoInfoApiItem) {
        if (owner == null) return
        // A storage error is swallowed, and the detail is simply not recorded.
        runCatching { settings.writeDetail(owner, videoId, detail, nowMs()) }
    }

    fun recordEpisodes(owner: String?, videoId: String, playerCode: String, episodes: List<EpisodeApiItem>) {
        // An empty episode list is never recorded.
        if (owner == null || episodes.isEmpty()) return
        runCatching { settings.writeEpisodes(owner, videoId, playerCode, episodes, nowMs()) }
    }

    /** 当前属主缓存的详情里该视频是否已完结。 */
    fun peekFinished(videoId: String): Boolean {
        val owner = ownerKey() ?: return false
        // Only an isFinished value of 1 counts as finished. An unknown owner, a missing detail or
        // any other value gives false.
        return settings.readDetail(owner, videoId)?.value?.isFinished == 1
    }

    override fun peekFirstFrame(videoId: String): DetailPageSnapshot? {
        // An unknown owner, for example while the login state is still unsettled, gives no
        // snapshot.
        val owner = ownerKey() ?: return null
        val detail = settings.readDetail(owner, videoId) ?: return null
        // The most recently written line's episodes come along when they are kept.
        val episodes = settings.readLatestEpisodes(owner, videoId)?.let { (playerCode, entry) ->
            EpisodeListSnapshot(playerCode, entry.value.map { it.toDomainEpisode() }, entry.savedAtMs)
        }
        // Carries the detail's savedAtMs. episodes stays null when no list was kept.
        return DetailPageSnapshot(detail.value.toVideoDetailWithPlayers(), detail.savedAtMs, episodes)
    }

    override suspend fun invalidateAllStrong() {
        // Disk entries are marked before the epoch advances, so a reader that notices the new
        // epoch and reloads finds them already marked.
        settings.markAllStrongInvalid(nowMs())
        epoch.incrementAndGet()
    }

    private companion object {
        const val GUEST = "guest"
    }
}
