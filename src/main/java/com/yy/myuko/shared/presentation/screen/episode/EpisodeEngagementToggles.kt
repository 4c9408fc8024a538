/*
 * Wraps three optimistic toggles around injected suspend read and write functions: video likes
 * keyed by video id, episode-item likes keyed by (video id, episode number), and favorites keyed
 * by video id. A caller passes in the state and count it shows. The toggle method records a count
 * base for that key, runs the toggle, and sends both the optimistic value and the final outcome
 * through one callback, plus a rollback or log path. Player codes, favorite ids and count bases
 * live in maps guarded by one lock, since the send lambdas read them while a toggle runs.
 * Server-state and load methods feed in authoritative state, and write stamps let a load started
 * before a newer write be refused.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.episode.error.LikeError
import com.yy.myuko.shared.domain.episode.model.EpisodeItemLikeStatus
import com.yy.myuko.shared.domain.episode.model.LikeStatus
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleOutcome
import com.yy.myuko.shared.presentation.common.ToggleSendResult
import com.yy.myuko.shared.presentation.common.flipAsSet

/**
 * 動画いいね・エピソード項目いいね・栞の楽観トグルと、キーごとのカウント基準をまとめて保持する。
 */
class EpisodeEngagementToggles(
    private val flipVideoLike: suspend (String) -> Either<LikeError, LikeStatus>,
    private val readVideoLike: suspend (String) -> Either<LikeError, Boolean>,
    private val flipEpisodeItemLike: suspend (String, Int, String?) -> Either<LikeError, EpisodeItemLikeStatus>,
    private val readEpisodeItemLike: suspend (String, Int) -> Either<LikeError, Boolean>,
    private val setFavorite: suspend (String, Boolean, String) -> Either<FavoriteError, FavoriteStatus>,
    private val readFavorite: suspend (String) -> Either<FavoriteError, Boolean>,
    private val log: (String) -> Unit = {},
    nowMs: () -> Long = defaultNowMs(),
) {
    // エピソード項目いいねの送信時に渡す player code (videoId, 話数 ごと)。
    private val playerCodes = HashMap<Pair<String, Int>, String?>()

    // videoId ごとの favoriteId (`""` = 栞なし)。栞の送信時に渡す。
    private val favoriteIds = HashMap<String, String?>()

    // キーごとのカウント基準。
    private val videoLikeBases = HashMap<String, ToggleCountBase>()
    // Count bases are kept separately per toggle kind, so a video like and a favorite on the same
    // video id never share a base.
    private val episodeItemLikeBases = HashMap<Pair<String, Int>, ToggleCountBase>()
    private val favoriteBases = HashMap<String, ToggleCountBase>()
    // One lock guards every map here, including the reads made inside the send lambdas.
    private val lock = Any()

    // 送信中で既に基準があればそれを保ち、そうでなければ候補で置き換える。
    private fun <K> baseFor(
        bases: HashMap<K, ToggleCountBase>,
        toggle: OptimisticToggle<K, *, *>,
        key: K,
        candidate: ToggleCountBase,
    ): ToggleCountBase = synchronized(lock) {
        // While a send is pending, the base from before the first tap is kept, so a second tap
        // still counts from that state and not from a displayed optimistic value.
        if (toggle.isPending(key) && bases.containsKey(key)) {
            bases.getValue(key)
        } else {
            // With nothing pending, the candidate replaces any older base, so each new toggle
            // starts from the caller's current state and count.
            bases[key] = candidate
            bases.getValue(key)
        }
    }

    // The fetchAuthoritative lambda turns read errors into null. Thrown exceptions become a
    // NetworkFailed LikeError carrying the exception message, or an empty string when there is
    // none.
    private val videoLike = OptimisticToggle<String, LikeError, Unit>(
        send = flipAsSet { videoId -> flipVideoLike(videoId).toSendResult({ it.isLiked }, { }) },
        fetchAuthoritative = { videoId -> readVideoLike(videoId).getOrNull() },
        nowMs = nowMs,
        mapThrownError = { LikeError.NetworkFailed(it.message ?: "", true) },
    )
    // Keyed by a (video id, episode number) pair. The identical video id with a different episode
    // number is a separate toggle with its own base and player code.
    private val episodeItemLike = OptimisticToggle<Pair<String, Int>, LikeError, Unit>(
        send = flipAsSet { key ->
            val playerCode = synchronized(lock) { playerCodes[key] }
            // The player code is read under the lock at send time, so it is whatever the latest
            // toggleEpisodeItemLike call stored for this key, possibly null.
            flipEpisodeItemLike(key.first, key.second, playerCode).toSendResult({ it.isLiked }, { })
        },
        fetchAuthoritative = { key -> readEpisodeItemLike(key.first, key.second).getOrNull() },
        nowMs = nowMs,
        mapThrownError = { LikeError.NetworkFailed(it.message ?: "", true) },
    )
    // The desired value goes straight to sendFavorite and the third lambda parameter is ignored.
    // The String extra carries the favoriteId back to toggleFavorite.
    private val favorite = OptimisticToggle<String, FavoriteError, String>(
        send = { videoId, v, _ -> sendFavorite(videoId, v) },
        fetchAuthoritative = { videoId -> readFavorite(videoId).getOrNull() },
        nowMs = nowMs,
        mapThrownError = { FavoriteError.NetworkFailed(it.message ?: "") },
    )

    // The write stamps are what callers capture and later pass as expectedStamp; null means the
    // toggle reports no stamp for that key.
    fun favoriteWriteStamp(videoId: String): Long? = favorite.writeStamp(videoId)

    fun episodeItemLikeWriteStamp(videoId: String, episodeNumber: Int): Long? =
        episodeItemLike.writeStamp(videoId to episodeNumber)

    fun videoLikeWriteStamp(videoId: String): Long? = videoLike.writeStamp(videoId)

    /** 栞の送信が応答待ちか。 */
    fun isFavoritePending(videoId: String): Boolean = favorite.isPending(videoId)

    /** 栞のサーバ状態を不明として扱う。 */
    fun markFavoriteUnknown(videoId: String) = favorite.markUnknown(videoId)

    /**
     * 栞のサーバ状態を反映する。反映され、かつ [favoriteId] があれば favoriteId も記録する (栞なしなら `""`)。
     */
    fun onFavoriteServerState(videoId: String, isFavorited: Boolean, favoriteId: String? = null) {
        // The id is recorded only when the toggle accepted the server state and the caller
        // supplied an id.
        if (favorite.onServerState(videoId, isFavorited) && favoriteId != null) {
            // An unfavorited state always stores "", whatever id was passed.
            synchronized(lock) { favoriteIds[videoId] = if (!isFavorited) "" else favoriteId }
        }
    }

    /** 動画いいねのサーバ状態を不明として扱う。 */
    fun markVideoLikeUnknown(videoId: String) = videoLike.markUnknown(videoId)

    /** エピソード項目いいねのサーバ状態を不明として扱う。 */
    fun markEpisodeItemLikeUnknown(videoId: String, episodeNumber: Int) = episodeItemLike.markUnknown(videoId to episodeNumber)

    /** 動画いいねのサーバ状態を反映する。送信中は反映せず false。 */
    fun onVideoLikeServerState(videoId: String, isLiked: Boolean): Boolean = videoLike.onServerState(videoId, isLiked)

    suspend fun toggleVideoLike(
        videoId: String,
        currentIsOn: Boolean,
        likeCount: Int,
        onOptimisticState: (Boolean, ToggleCountBase) -> Unit,
        onRolledBack: (LikeError) -> Unit,
    ) {
        // The candidate base comes from the caller's displayed state and count; baseFor keeps an
        // older one while a send is pending.
        val base = baseFor(videoLikeBases, videoLike, videoId, ToggleCountBase(currentIsOn, likeCount))
        videoLike.toggle(
            key = videoId,
            currentIsOn = currentIsOn,
            onOptimisticState = { on -> onOptimisticState(on, base) },
            onOutcome = { outcome ->
                onOptimisticState(outcome.value, base)
                when (outcome) {
                    is ToggleOutcome.Settled -> Unit
                    is ToggleOutcome.RolledBack -> onRolledBack(outcome.error)
                    is ToggleOutcome.Unreconciled -> log("videoLike unreconciled: videoId=$videoId error=${outcome.error}")
                }
            },
        )
    }

    // Sends the favorite write with the recorded favoriteId ("" when none is recorded). It turns
    // the result into a Success, Uncertain or Failed send result.
    private suspend fun sendFavorite(videoId: String, v: Boolean): ToggleSendResult<FavoriteError, String> {
        val existing = synchronized(lock) { favoriteIds[videoId] ?: "" }
        return when (val r = setFavorite(videoId, v, existing)) {
            is Either.Right -> {
                val status = r.value
                // After a successful write, the cache is set to the returned id, or to "" when the
                // server reports the video as not favorited.
                synchronized(lock) { favoriteIds[videoId] = if (status.isFavorited) status.favoriteId else "" }
                ToggleSendResult.Success(status.isFavorited, status.favoriteId)
            }
            is Either.Left -> {
                val e = r.value
                when {
                    // A generic HTTP error with code 500 or above is reported as Uncertain without
                    // reading back.
                    isUncertainFavoriteWrite(e) -> ToggleSendResult.Uncertain(e)
                    e is FavoriteError.NetworkFailed -> {
                        // 通信失敗でも書き込み済みの可能性があるため、サーバ状態を読み戻して判定する。
                        val remote = readFavorite(videoId).getOrNull()
                        when {
                            remote == null -> ToggleSendResult.Failed(e)
                            // A read-back that matches the requested value counts as success with
                            // no id, so favoriteIdFor falls back to the cache. A different value
                            // is sent as actualServerState, and a failed read is a plain failure.
                            remote == v -> ToggleSendResult.Success(v, null)
                            else -> ToggleSendResult.Failed(e, actualServerState = remote)
                        }
                    }
                    else -> ToggleSendResult.Failed(e)
                }
            }
        }
    }

    // 表示する favoriteId。栞なしなら `""`、不明なら null。
    private fun favoriteIdFor(videoId: String, isFavorited: Boolean, sentFavoriteId: String?): String? {
        // An unfavorited state always shows "", even if the cache still holds an old id.
        if (!isFavorited) return ""
        if (!sentFavoriteId.isNullOrEmpty()) return sentFavoriteId
        val cached = synchronized(lock) { favoriteIds[videoId] }
        // For example, if the state is favorited, no id came back and the cache holds "", the
        // result is null: favorited, but the id is unknown.
        return if (!cached.isNullOrEmpty()) cached else null
    }

    suspend fun toggleFavorite(
        videoId: String,
        currentIsFavorited: Boolean,
        existingFavoriteId: String?,
        favoriteCount: Int,
        onOptimisticState: (Boolean, String?, ToggleCountBase) -> Unit,
        onSent: (Boolean) -> Unit,
        onRolledBack: (FavoriteError) -> Unit,
    ) {
        // The caller's id is cached only when no send is pending, so an in-flight write's stored
        // id is not overwritten by an older displayed one.
        synchronized(lock) { if (!favorite.isPending(videoId)) favoriteIds[videoId] = existingFavoriteId }
        val base = baseFor(favoriteBases, favorite, videoId, ToggleCountBase(currentIsFavorited, favoriteCount))
        favorite.toggle(
            key = videoId,
            currentIsOn = currentIsFavorited,
            onOptimisticState = { on -> onOptimisticState(on, null, base) },
            onOutcome = { outcome ->
                when (outcome) {
                    is ToggleOutcome.Settled -> {
                        // A Settled outcome prefers the id the send returned. onSent fires only
                        // when the outcome says a send actually happened.
                        onOptimisticState(outcome.value, favoriteIdFor(videoId, outcome.value, outcome.extra), base)
                        if (outcome.sent) onSent(outcome.value)
                    }
                    is ToggleOutcome.RolledBack -> {
                        // A rollback has no sent id, so the displayed id comes from the cache or
                        // is "" when unfavorited.
                        onOptimisticState(outcome.value, favoriteIdFor(videoId, outcome.value, null), base)
                        onRolledBack(outcome.error)
                    }
                    is ToggleOutcome.Unreconciled -> {
                        // An unreconciled outcome shows the id as null (unknown) and only logs the
                        // error.
                        onOptimisticState(outcome.value, null, base)
                        log("favorite unreconciled: videoId=$videoId error=${outcome.error}")
                    }
                }
            },
        )
    }

    /**
     * 読み込み結果の stamp が現在の書き込み stamp と一致するときだけ受け入れる。状態が不明なら不明として扱う。
     */
    fun acceptEpisodeItemLikeLoad(
        videoId: String,
        episodeNumber: Int,
        expectedStamp: Long?,
        isLiked: Boolean,
        isKnown: Boolean,
    ): Boolean {
        // For example, with expectedStamp 5 and a current stamp of 7, a newer write happened since
        // the load began, so the load is refused with false.
        val key = videoId to episodeNumber
        if (expectedStamp != null) {
            val stamp = episodeItemLike.writeStamp(key)
            if (stamp != null && stamp == expectedStamp) {
                // An unknown load result still wins when the stamps match: the key is marked
                // unknown and true is returned.
                if (!isKnown) {
                    episodeItemLike.markUnknown(key)
                    return true
                }
                // A known result is accepted only if the toggle takes it; its own return value
                // decides.
                return episodeItemLike.onServerState(key, isLiked)
            }
        }
        // A missing expectedStamp, or a missing current stamp, is always refused.
        return false
    }

    suspend fun toggleEpisodeItemLike(
        videoId: String,
        episodeNumber: Int,
        playerCode: String?,
        liveStatus: EpisodeItemLikeUiState?,
        onOptimisticState: (Boolean, ToggleCountBase) -> Unit,
        onRolledBack: (LikeError) -> Unit,
    ) {
        val key = videoId to episodeNumber
        // The player code is stored before the toggle starts so the send lambda can read it. Each
        // call overwrites it, null included.
        synchronized(lock) { playerCodes[key] = playerCode }
        val base = baseFor(
            episodeItemLikeBases,
            episodeItemLike,
            key,
            ToggleCountBase(liveStatus?.isLiked ?: false, liveStatus?.likeCount ?: 0),
        )
        // currentIsOn treats a missing liveStatus as false, while anchorIsOn passes the raw value,
        // which is null when there is no status.
        episodeItemLike.toggle(
            key = key,
            currentIsOn = liveStatus?.isLiked ?: false,
            anchorIsOn = liveStatus?.isLiked,
            onOptimisticState = { on -> onOptimisticState(on, base) },
            onOutcome = { outcome ->
                onOptimisticState(outcome.value, base)
                when (outcome) {
                    is ToggleOutcome.Settled -> Unit
                    is ToggleOutcome.RolledBack -> onRolledBack(outcome.error)
                    is ToggleOutcome.Unreconciled -> log("episodeItemLike unreconciled: ep=$episodeNumber error=${outcome.error}")
                }
            },
        )
    }
}

/**
 * The clock is wrapped in a lambda so every call reads the current time and not a captured value.
 */
private fun defaultNowMs(): () -> Long = { currentTimeMillis() }

/** A like write's answer as a toggle result: the server's state on success; a failure that may have landed counts as uncertain. */
private inline fun <T, X> Either<LikeError, T>.toSendResult(isOn: (T) -> Boolean, extra: (T) -> X): ToggleSendResult<LikeError, X> =
    when (this) {
        is Either.Right -> ToggleSendResult.Success(isOn(value), extra(value))
        is Either.Left -> if (value.resultUncertain) ToggleSendResult.Uncertain(value) else ToggleSendResult.Failed(value)
    }

/** A favorite write the server failed with a 5xx may still have been stored. */
private fun isUncertainFavoriteWrite(error: FavoriteError): Boolean =
    error is FavoriteError.Generic && (error.error as? GenericError.Network.Http)?.let { it.code >= 500 } == true
