/*
 * Drives the episode screen's pull-to-refresh and catalog-end refresh as states of a FlowRedux
 * state machine. An action only sets isDetailPullRefreshing or isCatalogEndRefreshing. A condition
 * block entered on that flag fetches from a snapshot and then clears the flag. Results are merged
 * into the current state only if the videoId and loadEpoch still match the snapshot and the detail
 * is not removed on the server. detailPullRefreshPlan decides whether a pull is ignored, becomes a
 * RetryLoad or runs silently. withRefreshedEpisodes records the catalog as it was before the
 * refresh, which isEpisodeUnknownToPlayback and reloadToSelectEpisode use to detect newly added
 * episodes.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import arrow.core.Either
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesResult
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.error.isNetworkFailure
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.presentation.screen.episode.DetailOrigin
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlayCatalogState
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.isDetailRemoved
import com.yy.myuko.shared.presentation.screen.episode.isDetailFirstLoading
import com.yy.myuko.shared.presentation.screen.episode.isRemoteUpgradeReloadAllowed
import com.yy.myuko.shared.presentation.screen.episode.reloadForRemoteUpgrade
import com.yy.myuko.shared.presentation.screen.episode.withAvailablePlayerCodes
import com.yy.myuko.shared.presentation.screen.episode.mapper.mergeRemoteIntoLocal
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Default cooldown, kept per video, between two catalog-end refreshes.
 */
private val CATALOG_END_REFRESH_COOLDOWN = 30.toDuration(DurationUnit.SECONDS)

/**
 * Null unless the catalog loaded successfully, so a loading or failed catalog gives the merge no
 * preview player.
 */
private fun activePlayerCodeOrNull(active: EpisodeState.Active): String? =
    (active.playCatalog as? PlayCatalogState.Success)?.activePlayerCode

/** 按 [detailPullRefreshPlan] 给出下拉刷新应派发的动作；无需刷新时为 null。 */
internal fun EpisodeState.detailPullRefreshActionOrNull(): EpisodeAction? =
    when (detailPullRefreshPlan) {
        // RetryLoad goes through the normal load path. PullRefreshDetail re-checks the plan in its
        // handler before it starts anything.
        DetailPullRefreshPlan.RetryLoad -> EpisodeAction.RetryLoad
        DetailPullRefreshPlan.Silent -> EpisodeAction.PullRefreshDetail
        DetailPullRefreshPlan.None -> null
    }

/**
 * 目录末端刷新：仅重新拉取当前源选集，不更新 detail；断网或当前源仅本地时返回 null。
 */
private suspend fun fetchCatalogEndEpisodes(
    active: EpisodeState.Active,
    fetchEpisodes: suspend (
        detailId: String,
        playerCode: String,
        expectedPlayerName: String,
    ) -> Either<PlaybackError, LoadPlayerSourcesResult>,
    isOnline: Flow<Boolean>,
): Either<PlaybackError, LoadPlayerSourcesResult>? {
    // Only an explicit false counts as offline; an empty isOnline flow yields null and the fetch
    // goes ahead. Every null return here means nothing was fetched, which applyCatalogEndRefresh
    // treats as no change.
    if (isOnline.firstOrNull() == false) return null
    val success = active.playCatalog as? PlayCatalogState.Success ?: return null
    val playerCode = success.activePlayerCode
    val player = success.catalog.players.find { it.playerCode == playerCode } ?: return null
    // A local-only source has no remote episodes to fetch, so the refresh is skipped.
    if (player.isLocalOnly) return null
    return fetchEpisodes(active.videoId, playerCode, player.playerName)
}

/** One pull's results; a null detail means nothing was fetched (offline). */
private data class DetailPullRefreshResult(
    val detail: Either<VideoError, VideoDetailWithPlayers>?,
    val episodes: Either<PlaybackError, LoadPlayerSourcesResult>?,
)

/**
 * 拉取 detail 与当前源选集；[refreshExtras] 为 true 时同时刷新互动数据与推荐。
 */
private suspend fun fetchOnce(
    start: EpisodeState.Active,
    fetchDetail: suspend (String) -> Either<VideoError, VideoDetailWithPlayers>,
    fetchEpisodes: suspend (VideoDetailWithPlayers, String) -> Either<PlaybackError, LoadPlayerSourcesResult>,
    refreshRecommendations: suspend (String) -> Unit,
    isOnline: Flow<Boolean>,
    dispatchAction: (EpisodeAction) -> Unit,
    refreshExtras: Boolean = true,
): DetailPullRefreshResult = coroutineScope {
    // 断网不发起远端请求。
    if (isOnline.firstOrNull() == false) {
        // Both fields are null; the pull handler turns a null detail into the offline tip, and
        // applyDetailPullRefresh leaves the state as it is.
        return@coroutineScope DetailPullRefreshResult(detail = null, episodes = null)
    }
    val detailId = start.videoId
    // The recommendations job is a child of this coroutineScope, so fetchOnce returns only after
    // it finishes, and cancelling the refresh cancels it too.
    if (refreshExtras) {
        dispatchAction(EpisodeAction.RefreshVideoEngagement)
        launch { refreshRecommendations(detailId) }
    }
    // The detail is fetched first because the episode fetch takes the fresh detail object.
    val detailDone = fetchDetail(detailId)
    val detailForEpisodes = detailDone.getOrNull()
    val selectedPlayerCode = (start.playCatalog as? PlayCatalogState.Success)
        ?.activePlayerCode
    // Episodes are fetched only when the detail succeeded, the catalog had an active player, and
    // the fresh detail still lists that code as a remote player. For example, if active "a" now
    // appears only as local-only, the fetch is skipped and only the detail is applied.
    val episodesDone = if (detailForEpisodes == null || selectedPlayerCode == null) {
        null
    } else if (detailForEpisodes.players.none { it.code == selectedPlayerCode && !it.isLocalOnly }) {
        null
    } else {
        fetchEpisodes(detailForEpisodes, selectedPlayerCode)
    }
    DetailPullRefreshResult(detail = detailDone, episodes = episodesDone)
}

/**
 * active is the state at mutate time and start is the snapshot taken when the refresh began. The
 * state is returned unchanged if the fetch failed, the detail is not Success, the video changed,
 * or a reload bumped loadEpoch in between.
 */
private fun applyDetailPullRefresh(
    active: EpisodeState.Active,
    start: EpisodeState.Active,
    result: DetailPullRefreshResult,
): EpisodeState.Active {
    val fresh = result.detail?.getOrNull() ?: return active
    val success = active.videoDetail as? VideoDetailState.Success ?: return active
    if (active.videoId != start.videoId) return active
    if (active.loadEpoch != start.loadEpoch) return active
    if (active.videoDetail is VideoDetailState.Success && success.removedOnServer) return active
    val previewPlayerCode = activePlayerCodeOrNull(active)
    // Tags always come from the local detail and never from the remote one.
    val merged = mergeRemoteIntoLocal(
        local = success.detail,
        remote = fresh,
        reservedPlayerCode = previewPlayerCode,
    ).copy(tags = success.detail.tags)
    // The raw remote detail is kept as pendingStyleTagDetail. The catalog is narrowed to the player
    // codes that survived the merge.
    var next = active.copy(
        videoDetail = success.copy(detail = merged),
        pendingStyleTagDetail = fresh,
        playCatalog = active.playCatalog.withAvailablePlayerCodes(merged.availablePlayerCodes),
    )
    // A failed episode fetch keeps the old episodes without a tip; tips come only from detail
    // errors.
    val episodes = result.episodes?.getOrNull()
    if (episodes != null) {
        next = next.withRefreshedEpisodes(episodes)
    }
    return next
}

private fun applyCatalogEndRefresh(
    active: EpisodeState.Active,
    start: EpisodeState.Active,
    result: Either<PlaybackError, LoadPlayerSourcesResult>?,
): EpisodeState.Active {
    // A null result means offline, a local-only source, a missing player or a thrown error, and
    // nothing changes.
    val loaded = result?.getOrNull() ?: return active
    val success = active.videoDetail as? VideoDetailState.Success ?: return active
    if (active.videoId != start.videoId) return active
    if (active.loadEpoch != start.loadEpoch) return active
    if (success.removedOnServer) return active
    return active.withRefreshedEpisodes(loaded)
}

/**
 * Called when the loaded list lacks the exact (episodeNum, episodeName) being played. It works
 * only for a local-only current player whose catalog holds exactly one matching episode, and when
 * exactly one loaded item has the same number. That loaded item is then replaced by the current
 * one, which keeps the loaded displayName. Returning null makes the caller drop the whole refresh.
 */
private fun keepingDownloadRecordPlayingEpisode(
    loadedEpisodes: List<EpisodeUiItem>,
    currentCatalog: PlayCatalogUiModel,
    playerCode: String,
    selection: EpisodeSelection,
): List<EpisodeUiItem>? {
    if (currentCatalog.getPlayer(playerCode)?.isLocalOnly != true) return null
    val currentEpisode = currentCatalog.getEpisodes(playerCode)
        .singleOrNull {
            it.episodeNum == selection.episodeNum && it.episodeName == selection.episodeName
        }
        ?: return null
    val matches = loadedEpisodes.filter { it.episodeNum == selection.episodeNum }
    if (matches.size != 1) return null
    val match = matches.single()
    // The identity check replaces just that one instance, even if another item is equal to it.
    return loadedEpisodes.map { episode ->
        if (episode !== match) episode else currentEpisode.copy(displayName = match.displayName)
    }
}

/**
 * Each action only validates and flips a flag. The work happens in the condition blocks, so a flag
 * that is already set rejects the next trigger instead of starting a second fetch.
 */
internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installDetailPullRefresh(
    fetchDetail: suspend (String) -> Either<VideoError, VideoDetailWithPlayers>,
    fetchEpisodes: suspend (VideoDetailWithPlayers, String) -> Either<PlaybackError, LoadPlayerSourcesResult>,
    fetchCatalogEpisodes: suspend (
        detailId: String,
        playerCode: String,
        expectedPlayerName: String,
    ) -> Either<PlaybackError, LoadPlayerSourcesResult>,
    refreshRecommendations: suspend (String) -> Unit,
    isOnline: Flow<Boolean>,
    showTip: (String) -> Unit,
    dispatchAction: (EpisodeAction) -> Unit,
    minIndicatorMs: Long = 400L,
    catalogEndCooldown: Duration = CATALOG_END_REFRESH_COOLDOWN,
    timeSource: TimeSource = TimeSource.Monotonic,
) {
    // Lives as long as this installation, outside EpisodeState, and is shared by the catalog-end
    // handler across invocations.
    var lastCatalogEndRefresh: Pair<String, TimeMark>? = null
    on<EpisodeAction.PullRefreshDetail>(ExecutionPolicy.CancelPrevious) {
        // While a pull is running the plan is None, so a repeated pull is a no-op.
        if (snapshot.detailPullRefreshPlan != DetailPullRefreshPlan.Silent) return@on noChange()
        mutate { copy(isDetailPullRefreshing = true) }
    }

    on<EpisodeAction.InternalCatalogEndRefresh>(ExecutionPolicy.CancelPrevious) {
        if (snapshot.detailPullRefreshPlan != DetailPullRefreshPlan.Silent) return@on noChange()
        // A catalog-end refresh never overlaps a pull refresh or another catalog-end refresh.
        if (snapshot.isDetailPullRefreshing || snapshot.isCatalogEndRefreshing) return@on noChange()
        val last = lastCatalogEndRefresh
        // 同一视频在冷却时间内不重复触发目录末端刷新。
        if (last != null && last.first == snapshot.videoId &&
            last.second.elapsedNow() < catalogEndCooldown
        ) {
            return@on noChange()
        }
        // The mark is taken before fetching, so a failed attempt still starts the cooldown. With
        // 30 s: a trigger at t=0 blocks the same video at t=10 but not at t=31, and a different
        // videoId proceeds at once.
        lastCatalogEndRefresh = snapshot.videoId to timeSource.markNow()
        mutate { copy(isCatalogEndRefreshing = true) }
    }

    condition({ it.isCatalogEndRefreshing }) {
        onEnter {
            val start = snapshot
            val result = try {
                fetchCatalogEndEpisodes(start, fetchCatalogEpisodes, isOnline)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // The flag is cleared in the same mutation even when nothing is applied.
            mutate {
                applyCatalogEndRefresh(
                    active = this,
                    start = start,
                    result = result,
                ).copy(isCatalogEndRefreshing = false)
            }
        }
    }

    condition({ it.isDetailPullRefreshing }) {
        onEnter {
            val start = snapshot
            val result = try {
                coroutineScope {
                    // 刷新指示至少保持 minIndicatorMs。
                    val indicator = launch { delay(minIndicatorMs) }
                    val fetched = fetchOnce(
                        start,
                        fetchDetail,
                        fetchEpisodes,
                        refreshRecommendations,
                        isOnline,
                        dispatchAction,
                    )
                    indicator.join()
                    fetched
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A thrown error becomes a LoadFailed Left carrying its message or class name, so
                // it reaches the same tip path as a returned error.
                DetailPullRefreshResult(
                    detail = Either.Left(VideoError.LoadFailed(e.message ?: e::class.simpleName ?: "")),
                    episodes = null,
                )
            }
            // A null detail (offline) and a network-failure Left both show this offline tip. Other
            // errors are mapped through ToastMessage, and success shows nothing.
            val offline = "无法连接至异次元世界~"
            val detail = result.detail
            if (detail == null) {
                showTip(offline)
            } else {
                detail.onLeft { error ->
                    val message = if (error.isNetworkFailure()) {
                        offline
                    } else {
                        ToastMessage.map(error.message, site = "DetailPullRefresh")
                    }
                    showTip(message)
                }
            }
            mutate {
                // Applying and clearing the flag happen in one mutation, after the tip has been
                // shown.
                applyDetailPullRefresh(this, start, result)
                    .copy(isDetailPullRefreshing = false)
            }
        }
    }

    // 目录出现/消失或切换源时，清除刷新前的播放目录基线。
    untilIdentityChanges({ (it.currentCatalog != null) to it.activePlayerCode }) {
        onEnter {
            // Skips the mutation when no baseline is set.
            if (snapshot.playbackCatalogBeforeRefresh == null) return@onEnter noChange()
            mutate { copy(playbackCatalogBeforeRefresh = null) }
        }
    }
}

/**
 * Checks are ordered. Non-active, removed, loading or already-pulling states give None, and an
 * Error detail gives RetryLoad. For Success: remote unavailable or an allowed upgrade reload gives
 * RetryLoad; a failed catalog with a default player gives RetryLoad; a non-local origin gives
 * Silent; anything else gives None.
 */
val EpisodeState.detailPullRefreshPlan: DetailPullRefreshPlan
    get() {
        val active = this as? EpisodeState.Active ?: return DetailPullRefreshPlan.None
        if (isDetailRemoved) return DetailPullRefreshPlan.None
        if (isDetailFirstLoading) return DetailPullRefreshPlan.None
        if (active.isDetailPullRefreshing) return DetailPullRefreshPlan.None
        return when (val detail = active.videoDetail) {
            is VideoDetailState.Error -> DetailPullRefreshPlan.RetryLoad
            is VideoDetailState.Success -> {
                if (detail.remoteUnavailable || active.isRemoteUpgradeReloadAllowed) {
                    DetailPullRefreshPlan.RetryLoad
                } else if (
                    active.playCatalog is PlayCatalogState.Error &&
                    detail.detail.defaultPlayerCode != null
                ) {
                    DetailPullRefreshPlan.RetryLoad
                } else if (
                    detail.origin != DetailOrigin.LocalOnly &&
                    detail.origin != DetailOrigin.LocalFirst
                ) {
                    DetailPullRefreshPlan.Silent
                } else {
                    DetailPullRefreshPlan.None
                }
            }
            is VideoDetailState.Loading,
            VideoDetailState.Idle,
            -> DetailPullRefreshPlan.None
        }
    }

/**
 * Covers initial loading and pull refresh but not the catalog-end refresh.
 */
fun EpisodeState.isDetailTabRefreshing(): Boolean =
    isDetailFirstLoading || (this as? EpisodeState.Active)?.isDetailPullRefreshing == true

private fun EpisodeState.Active.withRefreshedEpisodes(
    loaded: LoadPlayerSourcesResult,
): EpisodeState.Active {
    val catalog = playCatalog as? PlayCatalogState.Success ?: return this
    val selectedPlayerCode = catalog.activePlayerCode
    // Drops results for a player other than the active one, for example after a source switch
    // during the fetch.
    if (loaded.player.playerCode != selectedPlayerCode) return this
    // Builds a one-player catalog so the loaded data gets the same UI-item conversion as a full
    // catalog.
    val loadedOnly = PlayCatalogUiModel.from(
        videoId = videoId,
        players = listOf(loaded.player),
        playerEpisodes = mapOf(selectedPlayerCode to loaded.episodes),
        availablePlayerCodes = catalog.catalog.availablePlayerCodes,
    )
    val loadedPlayer = loadedOnly.players.firstOrNull() ?: return this
    val loadedEpisodes = loadedOnly.playerEpisodes[selectedPlayerCode].orEmpty()
    val currentEpisodes = catalog.catalog.getEpisodes(selectedPlayerCode)
    val selection = playback.selection
    // The loaded list is used as is when nothing is selected, the selection is on another player,
    // or the played (num, name) pair is still present. Otherwise the playing episode is kept
    // through keepingDownloadRecordPlayingEpisode, or the refresh is abandoned so it never
    // disappears.
    val mergedEpisodes = if (
        selection == null ||
        selection.playerCode != selectedPlayerCode ||
        loadedEpisodes.any {
            it.episodeNum == selection.episodeNum &&
                it.episodeName == selection.episodeName
        }
    ) {
        loadedEpisodes
    } else {
        keepingDownloadRecordPlayingEpisode(
            loadedEpisodes = loadedEpisodes,
            currentCatalog = catalog.catalog,
            playerCode = selectedPlayerCode,
            selection = selection,
        ) ?: return this
    }
    // Compares by equality with the catalog's list before this refresh.
    val catalogChanged = currentEpisodes != mergedEpisodes
    return copy(
        playCatalog = catalog.copy(
            catalog = catalog.catalog.withPlayer(loadedPlayer, mergedEpisodes),
        ),
        playbackCatalogBeforeRefresh = playbackCatalogBeforeRefresh
            ?: if (catalogChanged) catalog.catalog else null,
    )
}

/**
 * 当前目录中有该集、而刷新前的播放目录中没有时，视为播放端未知的新集。
 */
fun EpisodeState.Active.isEpisodeUnknownToPlayback(
    episodeName: String,
    episodeNum: Int,
): Boolean {
    // Both number and name must match. For example, with baseline episodes 1–10 and a refresh
    // adding 11, episode 11 is unknown and episode 3 is not; episode 3 under a new name also
    // counts as unknown.
    val baseline = playbackCatalogBeforeRefresh ?: return false
    val playerCode = activePlayerCode ?: return false
    val current = currentCatalog?.getEpisodes(playerCode).orEmpty()
        .any { it.episodeNum == episodeNum && it.episodeName == episodeName }
    if (!current) return false
    val baselineHas = baseline.getEpisodes(playerCode)
        .any { it.episodeNum == episodeNum && it.episodeName == episodeName }
    return !baselineHas
}

/** 播放端未知该集时，按远端升级重新加载并选中它。 */
fun EpisodeState.Active.reloadToSelectEpisode(
    episodeName: String,
    episodeNum: Int,
): EpisodeState.Active {
    // Known episodes leave the state unchanged. Otherwise the active player and episode are handed
    // to reloadForRemoteUpgrade as the selection.
    if (!isEpisodeUnknownToPlayback(episodeName, episodeNum)) return this
    val playerCode = activePlayerCode ?: return this
    return reloadForRemoteUpgrade(
        true,
        EpisodeSelection(
            playerCode = playerCode,
            episodeName = episodeName,
            episodeNum = episodeNum,
        ),
    )
}
