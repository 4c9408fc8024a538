/*
 * Resolves the episode list for one video and player code into a player/episode pair. It tries
 * three sources in order: a successful prefetch slot result, a per-owner in-memory cache, then the
 * resolve API. Each fetch or cache hit is reported to the detail snapshot repository. A result is
 * cached only when an owner key and strong epoch exist, under owner|videoId|playerCode. The
 * cache's lifetime grows after the warm window if the snapshot reports the video finished, and
 * prefetch requests skip work while a cached entry still has enough time left.
 */
package com.yy.myuko.shared.data.player

import arrow.core.Either
import arrow.core.raise.either
import arrow.core.right
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.resolve.api.ResolveApi
import com.yy.myuko.shared.data.resolve.model.EpisodeApiItem
import com.yy.myuko.shared.data.resolve.model.toDomainEpisode
import com.yy.myuko.shared.data.video.PrefetchTake
import com.yy.myuko.shared.data.video.VideoDetailPrefetchSlots
import com.yy.myuko.shared.data.video.VideoDetailSnapshotRepositoryImpl
import com.yy.myuko.shared.domain.playback.FreshPlayerSourcesMark
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.toPlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.datetime.Clock

private val episodesPrefetchLog = logger("EpisodesPrefetch")

/**
 * 播放目录仓库实现：经 [ResolveApi] 解析为 [Episode] 列表。
 *
 * 会话缓存：
 * - 播源（[Pair] 播放器 + 剧集，含原始剧集）按 owner+videoId+code 缓存，最多 8 条。
 *   有效性：强 epoch 变化即失效；TTL 为 60s，条目写入满 52s 后若 peekFinished 为真则升 10 分钟。
 *
 * 预拉截取：[prefetchPlayerSources] 起的解析存进 [VideoDetailPrefetchSlots]（存 `Either<PlaybackError, …>`），
 * [getPlayerSources] 取到成功结果直接复用；失败或未取到则回落缓存/网络。
 * 带 [FreshPlayerSourcesMark] 时旁路缓存（不旁路预拉槽）。
 *
 * [nowMs] 为毫秒时钟，用于 TTL 判定。
 */
class PlayCatalogRepositoryImpl(
    private val resolveApi: ResolveApi,
    private val detailSnapshots: VideoDetailSnapshotRepositoryImpl? = null,
    prefetchScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : PlayCatalogRepository {

    override suspend fun getPlayerSources(
        videoId: String,
        playerCode: String,
    ): Either<PlaybackError, Pair<Player, List<Episode>>> {
        // Owner is null when no snapshot repository is supplied, and a null owner turns the cache
        // off on both read and write.
        val owner = detailSnapshots?.ownerKey()
        // 预拉槽取到成功结果则直接复用；失败或未取到走缓存/网络。
        val taken = episodesPrefetch.take(slotKey(videoId, playerCode), owner) { outcome, sincePrefetchMs, inFlight ->
            if (outcome != PrefetchTake.None) {
                episodesPrefetchLog.i {
                    "event=episodes_prefetch_take videoId=$videoId code=$playerCode outcome=${outcome.label} " +
                        "sincePrefetchMs=$sincePrefetchMs inFlight=$inFlight"
                }
            }
        }
        // Only a Right is reused. A failed prefetch (Left) or an empty slot (null) falls through,
        // so the error is not replayed and the lookup is retried via cache or network.
        if (taken != null && taken.isRight()) return taken

        // The probe runs even when the fresh mark is present: it still evicts stale entries and
        // supplies the epoch and expiry details for the miss log.
        val fresh = currentCoroutineContext()[FreshPlayerSourcesMark.Key] != null
        val cached = probeSources(owner, videoId, playerCode)
        return if (fresh || cached.hit == null) {
            episodesPrefetchLog.i {
                "event=episodes_cache_miss videoId=$videoId " +
                    "code=$playerCode owner=${detailSnapshots?.ownerCategory(owner) ?: "null"} " +
                    "epoch=${cached.epoch} hasEntry=${cached.hasEntry} expired=${cached.expired} " +
                    "epochChanged=${cached.epochChanged} fresh=$fresh"
            }
            fetchPlayerSources(videoId, playerCode, owner)
        } else {
            episodesPrefetchLog.i { "event=episodes_cache_hit videoId=$videoId code=$playerCode" }
            // A cache hit replays the stored raw items into the snapshot, so the snapshot sees the
            // same data as after a network fetch.
            detailSnapshots?.recordEpisodes(owner, videoId, playerCode, cached.hit.raw)
            cached.hit.value.right()
        }
    }

    /** 预拉指定播放源的剧集解析，不需要落地回调。 */
    override fun prefetchPlayerSources(videoId: String, playerCode: String) {
        prefetchPlayerSources(videoId, playerCode) {}
    }

    override fun prefetchPlayerSources(
        videoId: String,
        playerCode: String,
        onLanded: () -> Unit,
    ) {
        val owner = detailSnapshots?.ownerKey()
        val cached = probeSources(owner, videoId, playerCode)
        val warmHit = cached.hit
        // Remaining life is write time plus TTL minus now. For example, an entry written at 0 with
        // a 60000 ms TTL has 10000 ms left at 50000 ms, which is over the 8000 ms margin, so the
        // prefetch is skipped. At 53000 ms only 7000 ms is left, so a prefetch starts.
        val skip = warmHit != null && warmHit.atMs + cached.ttlMs - nowMs() > PREFETCH_SKIP_MARGIN_MS
        if (skip) {
            episodesPrefetchLog.i {
                "event=episodes_prefetch_start videoId=$videoId code=$playerCode " +
                    "started=false reason=cache_hit"
            }
            // The callback still fires on a skip, because the cached data counts as already
            // landed.
            onLanded()
            return
        }
        // The callback runs only on a Right, so a failed prefetch never signals landing; the
        // Either itself is stored in the slot for a later take.
        val started = episodesPrefetch.prefetch(slotKey(videoId, playerCode), owner) {
            val landed = fetchPlayerSources(videoId, playerCode, owner)
            if (landed.isRight()) onLanded()
            landed
        }
        episodesPrefetchLog.i {
            "event=episodes_prefetch_start videoId=$videoId " +
                "code=$playerCode started=$started"
        }
    }

    private val sourcesCacheLock = Any()
    private val sourcesCache = LinkedHashMap<String, CachedSources>()

    // raw is kept so a hit can replay it into the snapshot; epoch is the strong epoch read before
    // the fetch began.
    class CachedSources(
        val value: Pair<Player, List<Episode>>,
        val raw: List<EpisodeApiItem>,
        val atMs: Long,
        val epoch: Long,
    )

    // hit is non-null only for a valid entry; the flags describe why it missed, and ttlMs is the
    // TTL actually applied so callers can compute the time left.
    class SourcesProbe(
        val hit: CachedSources?,
        val epoch: Long?,
        val hasEntry: Boolean,
        val expired: Boolean,
        val epochChanged: Boolean,
        val ttlMs: Long = CACHE_TTL_MS,
    )

    /** 查缓存并淘汰过期 / epoch 不符的条目；结果同时供 miss 日志使用。 */
    private fun probeSources(owner: String?, videoId: String, playerCode: String): SourcesProbe {
        if (owner == null) return SourcesProbe(null, detailSnapshots?.strongEpoch(), false, false, false)
        val key = "$owner|${slotKey(videoId, playerCode)}"
        // Without a snapshot repository there is no epoch to compare, so nothing is ever served
        // from the cache.
        val epoch = detailSnapshots?.strongEpoch() ?: return SourcesProbe(null, null, false, false, false)
        // The entry is read under the lock, but its expiry and epoch are checked outside it.
        val c = synchronized(sourcesCacheLock) { sourcesCache[key] }
            ?: return SourcesProbe(null, epoch, false, false, false)
        val ttlMs = sourcesTtlMs(c, videoId)
        val expired = nowMs() - c.atMs > ttlMs
        val epochChanged = c.epoch != epoch
        if (!expired && !epochChanged) {
            return SourcesProbe(c, epoch, true, false, false, ttlMs)
        }
        synchronized(sourcesCacheLock) {
            // The identity check stops removal of a newer entry that another thread stored after
            // the read.
            if (sourcesCache[key] === c) sourcesCache.remove(key)
        }
        return SourcesProbe(null, epoch, true, expired, epochChanged)
    }

    private fun rememberSources(
        owner: String?,
        videoId: String,
        playerCode: String,
        value: Pair<Player, List<Episode>>,
        raw: List<EpisodeApiItem>,
        epoch: Long,
    ) {
        // Empty results are never cached, so they are always fetched again.
        if (owner == null || raw.isEmpty()) return
        val key = "$owner|${slotKey(videoId, playerCode)}"
        synchronized(sourcesCacheLock) {
            sourcesCache[key] = CachedSources(value, raw, nowMs(), epoch)
            // LinkedHashMap keeps insertion order, and overwriting an existing key does not move
            // it. A ninth distinct key evicts the oldest-inserted one.
            while (sourcesCache.size > SOURCES_CACHE_MAX) {
                val first = sourcesCache.keys.firstOrNull() ?: break
                sourcesCache.remove(first)
            }
        }
    }

    private val episodesPrefetch = VideoDetailPrefetchSlots<Either<PlaybackError, Pair<Player, List<Episode>>>>(
        prefetchScope,
        maxSlots = 6,
    )

    private suspend fun fetchPlayerSources(
        videoId: String,
        playerCode: String,
        owner: String?,
    ): Either<PlaybackError, Pair<Player, List<Episode>>> = either {
        // The epoch is captured before the network call. If it changes mid-fetch, the stored entry
        // carries the old value and the next probe treats it as changed.
        val epoch = detailSnapshots?.strongEpoch()
        // On API failure, bind leaves the either block early, skipping both the snapshot recording
        // and the caching.
        val data = resolveApi.getEpisodes(videoId, playerCode)
            .mapLeft { it.toPlaybackError() }
            .bind()
        detailSnapshots?.recordEpisodes(owner, videoId, playerCode, data.episodes)
        // 播放器以 code 兼作名称占位。
        val result = Player(
            id = 0,
            playerName = playerCode,
            playerCode = playerCode,
            sortOrder = 0,
            parseMode = ParseMode.Direct,
            parseScript = "",
        ) to data.episodes.map { it.toDomainEpisode() }
        // A null epoch means there is no snapshot repository, so the result is returned but not
        // cached.
        if (epoch != null) rememberSources(owner, videoId, playerCode, result, data.episodes, epoch)
        result
    }

    /** 预拉槽与缓存共用的键：videoId|playerCode。 */
    private fun slotKey(videoId: String, playerCode: String): String = "$videoId|$playerCode"

    /** TTL：写入 52s 内固定 60s；之后若 peekFinished 为真升 10 分钟，否则仍为 60s。 */
    private fun sourcesTtlMs(cached: CachedSources, videoId: String): Long {
        // For an entry written at 0, a check at 30 s uses 60 s. A check at 55 s uses 600 s if the
        // video is finished, keeping the entry valid until 600 s; otherwise it stays at 60 s and
        // the entry has already expired.
        if (nowMs() - cached.atMs < CACHE_WARM_WINDOW_MS) return CACHE_TTL_MS
        return if (detailSnapshots?.peekFinished(videoId) == true) CACHE_TTL_UNTOUCHED_MS else CACHE_TTL_MS
    }

    private companion object {
        private const val CACHE_TTL_MS = 60_000L
        // 条目写入后在此时长内 TTL 固定为 CACHE_TTL_MS。
        private const val CACHE_WARM_WINDOW_MS = 52_000L
        /**
         * This is the TTL used once the warm window has passed and peekFinished reports true.
         */
        private const val CACHE_TTL_UNTOUCHED_MS = 600_000L
        // 缓存剩余有效期超过此值时跳过预拉。
        private const val PREFETCH_SKIP_MARGIN_MS = 8_000L
        // 缓存条目上限，超出按插入顺序淘汰最早者。
        private const val SOURCES_CACHE_MAX = 8
    }
}
