/*
 * Drives the detail half of an episode screen's state machine. On entering an Active state it
 * loads the detail, and the use case returns one of three outcomes: remote-only, local-only or
 * local-first. Local-first data is shown at once, and a coroutine fetches the remote detail, waits
 * until that load has settled, then dispatches MergeRemoteDetail tagged with videoId and
 * loadEpoch. resolveSnapshotDetail and resolveLocalDetailRemoteFailure fold that remote result
 * into the state. A cached page snapshot can pre-seed the detail, the catalog and a provisional
 * selection while loading. unseedFirstFrame and settleAfterFirstFrameSeed reconcile that seed with
 * the real result.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import arrow.core.Either
import com.freeletics.flowredux2.BaseBuilder
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.domain.video.DetailPageSnapshot
import com.yy.myuko.shared.domain.video.DetailSnapshotPlayPolicy
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.error.isConfirmedNotFound
import com.yy.myuko.shared.domain.video.error.isNetworkFailure
import com.yy.myuko.shared.domain.video.error.isTransientRemoteFailure
import com.yy.myuko.shared.domain.video.error.toFriendlyMessage
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.usecase.DetailLoadOutcome
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import com.yy.myuko.shared.domain.video.usecase.SnapshotEpisodes
import com.yy.myuko.shared.domain.video.usecase.VideoDetailScore
import com.yy.myuko.shared.domain.video.usecase.snapshotPlayerOf
import com.yy.myuko.shared.presentation.screen.episode.AdGatePhase
import com.yy.myuko.shared.presentation.screen.episode.DetailOrigin
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.FirstFrameHistory
import com.yy.myuko.shared.presentation.screen.episode.PlayCatalogState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.firstFrameEpisodeIndex
import com.yy.myuko.shared.presentation.screen.episode.isLocalOnlyVideo
import com.yy.myuko.shared.presentation.screen.episode.reloadForRemoteUpgrade
import com.yy.myuko.shared.presentation.screen.episode.settleRemoteUnavailablePlaybackGate
import com.yy.myuko.shared.presentation.screen.episode.settleUnavailablePlaybackGate
import com.yy.myuko.shared.presentation.screen.episode.withUpdatedDetail
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.mapper.withUpdatedScore
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 远端合并后的自动播放：未给出待定值时不自动播放。 */
fun EpisodeState.Active.autoPlayAfterRemoteMerge(pendingAutoPlay: Boolean?): Boolean =
    pendingAutoPlay ?: false

/** 挂起直到同一 [videoId] / [loadEpoch] 的详情不再处于加载中或首帧占位状态。 */
internal suspend fun awaitDetailLoadSettled(
    state: Flow<EpisodeState>,
    videoId: String,
    loadEpoch: Int,
) {
    // first() suspends until a state fails the predicate. The wait ends as soon as the matching
    // Active state stops loading and drops the first-frame seed. It also ends immediately on a
    // non-Active state, another video or another epoch, so callers must compare the id and epoch
    // themselves.
    state.first { current ->
        !(current is EpisodeState.Active &&
            current.videoId == videoId &&
            current.loadEpoch == loadEpoch &&
            (current.videoDetail is VideoDetailState.Loading || current.videoDetail.isFirstFrameSeed()))
    }
}

/**
 * A null player code (nothing requested is listed and there is no default) yields an Error catalog
 * at once instead of a Loading one that could never resolve.
 */
private fun buildInitialCatalogLoading(
    videoId: String,
    detail: VideoDetailWithPlayers,
    playerCode: String?,
): PlayCatalogState {
    if (playerCode == null) {
        return PlayCatalogState.Error(videoId, VideoError.NoAvailablePlayers.message)
    }
    // Every player code of the detail becomes an available code. The last two arguments start as
    // null, and retainEpisodeSectionFrom may later fill the retained fields through copy.
    return PlayCatalogState.Loading(videoId, playerCode, detail.playerCodes, null, null)
}

/**
 * Builds a ready catalog holding only the snapshot's player and its episodes, while still
 * advertising all of the detail's player codes. The snapshot player becomes the active one.
 */
private fun buildSnapshotCatalog(
    videoId: String,
    detail: VideoDetailWithPlayers,
    snapshotEpisodes: SnapshotEpisodes,
): PlayCatalogState =
    PlayCatalogState.Success(
        PlayCatalogUiModel.from(
            videoId,
            listOf(snapshotEpisodes.player),
            mapOf(snapshotEpisodes.player.playerCode to snapshotEpisodes.episodes),
            detail.playerCodes,
        ),
        snapshotEpisodes.player.playerCode,
    )

/**
 * Refreshes only the score of the shown detail. The rest of the state is untouched, and failures
 * go to the caller's callback.
 */
fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installVideoDetailScoreRefresh(
    refreshVideoDetailScore: suspend (String) -> Either<VideoError, VideoDetailScore>,
    onFailure: (String, VideoError) -> Unit,
) {
    // CancelPrevious makes a new refresh cancel any in-flight one, so only the latest request can
    // write a score.
    on<EpisodeAction.RefreshVideoDetailScore>(ExecutionPolicy.CancelPrevious) {
        // Videos assembled only from local data have nothing remote to refresh, so the state stays
        // as it is.
        if ((snapshot as EpisodeState).isLocalOnlyVideo) {
            return@on noChange()
        }
        // The id is captured before the suspending call so the result can be matched against the
        // state that exists when it arrives.
        val refreshVideoId = snapshot.videoId
        when (val result = refreshVideoDetailScore(refreshVideoId)) {
            is Either.Right -> {
                val score = result.value
                mutate {
                    // 期间已切换到其他视频时丢弃本次结果
                    if (videoId != refreshVideoId) {
                        this
                    } else {
                        copy(
                            videoDetail = videoDetail.withUpdatedDetail { model ->
                                model.withUpdatedScore(score.score, score.scoreCount)
                            },
                        )
                    }
                }
            }
            is Either.Left -> {
                // The failure is reported with the id it was requested for, and the visible state
                // is left as it was.
                onFailure(refreshVideoId, result.value)
                noChange()
            }
        }
    }
}

/** 仅当存在播放器且全部为本地播放器时，视为纯本地缓存拼装的详情。 */
private fun isBuiltFromLocalCacheOnly(detail: VideoDetailWithPlayers): Boolean =
    detail.players.isNotEmpty() && detail.players.all { it.isLocalOnly }

/**
 * Only a Success carrying the seed flag counts; Loading, Error and an ordinary Success return
 * false.
 */
fun VideoDetailState.isFirstFrameSeed(): Boolean =
    (this as? VideoDetailState.Success)?.firstFrameSeed == true

/**
 * A confirmed not-found counts as removal only when no local-only player codes remain. With any
 * local-only player left, the detail is kept as still usable.
 */
fun isLocalDetailRemovedOnServer(current: VideoDetailState.Success, error: VideoError): Boolean =
    error.isConfirmedNotFound() && current.detail.localOnlyPlayerCodes.isEmpty()

/**
 * The fetch starts right away, in parallel with the local render. The result, Left or Right, is
 * dispatched unchanged only after the detail has settled. The returned Job lets the caller cancel
 * the merge.
 */
fun CoroutineScope.launchRemoteDetailMerge(
    state: Flow<EpisodeState>,
    videoId: String,
    loadEpoch: Int,
    fetchRemote: suspend () -> Either<VideoError, VideoDetailWithPlayers>,
    dispatchAction: (EpisodeAction) -> Unit,
    debugDelayMs: () -> Long = { detailRemoteDelayDebugMs() },
): Job = launch {
    // The fetch runs before the settle wait, so network time overlaps with showing local data.
    val remote = fetchRemote()
    // The injectable delay is applied only when positive; zero or negative values skip it.
    debugDelayMs().takeIf { it > 0L }?.let { delay(it) }
    // 等本地详情落定后再派发合并，避免与首屏加载交错
    awaitDetailLoadSettled(state, videoId, loadEpoch)
    // The action carries the original videoId and loadEpoch so a reducer can ignore a merge that
    // belongs to an earlier load.
    dispatchAction(EpisodeAction.MergeRemoteDetail(videoId, loadEpoch, remote))
}

/**
 * Handles a failed remote fetch for a local-first, non-snapshot detail. Any other state is
 * returned unchanged.
 */
fun EpisodeState.Active.resolveLocalDetailRemoteFailure(error: VideoError): EpisodeState.Active {
    val success = videoDetail as? VideoDetailState.Success
    // Snapshot-based details go through resolveSnapshotDetail instead. Already merged or remote
    // details need no change.
    if (success == null || success.isFromSnapshot || success.origin != DetailOrigin.LocalFirst) {
        return this
    }
    // When the server confirms removal, autoplay, pending play and pending autoplay are cleared.
    // The ad gate is forced to Ready and the detail is flagged removedOnServer.
    if (isLocalDetailRemovedOnServer(success, error)) {
        return copy(
            isAutoPlayEnabled = false,
            videoDetail = VideoDetailState.Success(success.detail, DetailOrigin.Merged, removedOnServer = true),
            adGate = AdGatePhase.Ready,
            pendingPlayRequest = false,
            pendingAutoPlay = null,
        )
    }
    // The third constructor argument is set from the absence of players. The pending remote
    // upgrade flag is carried over unchanged.
    val hasAvailablePlayers = success.detail.hasAvailablePlayers
    val merged = VideoDetailState.Success(
        success.detail,
        DetailOrigin.Merged,
        !hasAvailablePlayers,
        success.pendingRemoteUpgrade,
    )
    // Autoplay now follows the value deferred at load time. A null pending value becomes false and
    // is then cleared.
    val settled = copy(
        isAutoPlayEnabled = autoPlayAfterRemoteMerge(pendingAutoPlay),
        videoDetail = merged,
        pendingAutoPlay = null,
    )
    // With no player left, the playback gate is settled for the remote-unavailable case; otherwise
    // the merged state is returned as is.
    if (!hasAvailablePlayers) {
        return settled.settleRemoteUnavailablePlaybackGate()
    }
    return settled
}

/**
 * Merges a remote result into a detail that was shown from a saved snapshot and is still
 * LocalFirst. Any other state is returned unchanged.
 */
fun EpisodeState.Active.resolveSnapshotDetail(
    remote: Either<VideoError, VideoDetailWithPlayers>,
    snapshotPlay: DetailSnapshotPlayPolicy,
    nowMs: Long,
): EpisodeState.Active {
    val success = videoDetail as? VideoDetailState.Success
    if (success == null || !success.isFromSnapshot || success.origin != DetailOrigin.LocalFirst) {
        return this
    }
    return when (remote) {
        is Either.Right -> {
            val detail = remote.value
            // If the catalog is still loading, only the detail, remoteDetail and autoplay are
            // replaced. The pending catalog load is kept rather than restarted.
            if (playCatalog is PlayCatalogState.Loading) {
                return copy(
                    isAutoPlayEnabled = detail.autoPlay,
                    videoDetail = VideoDetailState.Success(detail.toUiModel(), DetailOrigin.Remote),
                    remoteDetail = detail,
                ).settleUnavailablePlaybackGate()
            }
            // Otherwise the load is restarted for the upgraded detail, and the player is picked
            // again against the remote player list.
            val reloaded = reloadForRemoteUpgrade(false)
            val requestedPlayerCode = reloaded.initialPlayerCode
            // Example: requested "b", remote codes [a, c], default "a". Then "b" is dropped and
            // "a" is used. With no request, the default is used directly.
            val selectedPlayerCode = if (requestedPlayerCode != null) {
                requestedPlayerCode.takeIf { it in detail.playerCodes } ?: detail.defaultPlayerCode
            } else {
                detail.defaultPlayerCode
            }
            // The old episode section is kept through the reload when the chosen player still
            // exists, so the list does not go blank.
            reloaded
                .withFinalDetail(detail, DetailOrigin.Remote, videoId, selectedPlayerCode)
                .retainEpisodeSectionFrom(this)
                .settleUnavailablePlaybackGate()
        }
        is Either.Left -> {
            val error = remote.value
            // Confirmed removal marks the snapshot detail as removed, releases the ad gate and
            // drops any pending play request.
            if (error.isConfirmedNotFound()) {
                copy(
                    videoDetail = success.copy(origin = DetailOrigin.Merged, removedOnServer = true),
                    adGate = AdGatePhase.Ready,
                    pendingPlayRequest = false,
                )
            } else {
                // For other errors, the snapshot policy decides from the snapshot's age, the error
                // and the current time whether the snapshot may still play. Non-transient errors
                // also mark it as rejected by the remote.
                val allows = snapshotPlay.allows(success.snapshotSavedAtMs, error, nowMs)
                copy(
                    videoDetail = success.copy(
                        origin = DetailOrigin.Merged,
                        snapshotPlayAllowed = allows,
                        snapshotRemoteRejected = !error.isTransientRemoteFailure(),
                    ),
                )
            }
        }
    }
}

/** 新目录仍在加载时，沿用旧状态中同一播放器的集数栏，避免界面闪空。 */
private fun EpisodeState.Active.retainEpisodeSectionFrom(previous: EpisodeState.Active): EpisodeState.Active {
    // Applies only while the new catalog is Loading and the previous one was ready. The previous
    // active player must also be among the new available codes.
    val loading = playCatalog as? PlayCatalogState.Loading
    if (loading != null) {
        val previousCatalog = previous.playCatalog as? PlayCatalogState.Success
        if (previousCatalog != null && previousCatalog.activePlayerCode in loading.availablePlayerCodes) {
            return copy(
                playCatalog = loading.copy(
                    retainedCatalog = previousCatalog.catalog,
                    retainedActivePlayerCode = previousCatalog.activePlayerCode,
                    retainedEpisodeNum = previous.playback.selection?.episodeNum,
                ),
            )
        }
    }
    return this
}

/**
 * Returns null when the computed index falls outside the snapshot's episode list, so no
 * provisional selection is made.
 */
private fun EpisodeState.Active.seedSelection(
    snapshotEpisodes: SnapshotEpisodes,
    defaultPlayerCode: String?,
    selection: EpisodeSelection?,
    resumeFromHistory: Boolean,
    history: FirstFrameHistory?,
): EpisodeSelection? {
    // The selection always uses the snapshot player's code, even if the default or requested code
    // differs.
    val playerCode = snapshotEpisodes.player.playerCode
    val episodes = snapshotEpisodes.episodes
    val episode = episodes.getOrNull(
        firstFrameEpisodeIndex(
            episodes,
            playerCode,
            defaultPlayerCode,
            initialPlayerCode,
            initialEpisodeName,
            initialEpisodeNum,
            selection,
            resumeFromHistory,
            history,
        ),
    ) ?: return null
    return EpisodeSelection(playerCode, episode.episodeName, episode.episodeNum)
}

/** 首帧占位落定后：同一播放器的快照目录与选集继续保留，否则退回保留集数栏。 */
private fun EpisodeState.Active.settleAfterFirstFrameSeed(seeded: EpisodeState.Active): EpisodeState.Active {
    // Here the receiver is the freshly computed state and seeded is the state before the mutation.
    // Nothing is reconciled unless that earlier state carried a seed.
    if (!seeded.videoDetail.isFirstFrameSeed()) {
        return this
    }
    val seededCatalog = seeded.playCatalog as? PlayCatalogState.Success
    val currentCatalog = playCatalog as? PlayCatalogState.Success
    // If both catalogs are ready on the same active player, the seeded playback, which holds the
    // provisional selection, is kept. An equal catalog keeps the seeded instance, so its identity
    // stays stable.
    if (seededCatalog != null && currentCatalog?.activePlayerCode == seededCatalog.activePlayerCode) {
        return copy(
            playCatalog = if (currentCatalog == seededCatalog) seededCatalog else currentCatalog,
            playback = seeded.playback,
        )
    }
    // Otherwise the seeded catalog can at most be kept as the retained episode section of a new
    // Loading catalog.
    return retainEpisodeSectionFrom(seeded)
}

/**
 * Installs the onEnter load for Active states. Each path first drops any first-frame seed, builds
 * the new state, then reconciles it with the seed that was in place before.
 */
fun <Action : Any> BaseBuilder<EpisodeState.Active, EpisodeState, Action>.startVideoDetailLoadingForActive(
    loadVideoDetailWithPlayersUseCase: LoadVideoDetailWithPlayersUseCase,
    onLaunchRemoteMerge: (String, Int, suspend () -> Either<VideoError, VideoDetailWithPlayers>) -> Unit,
) {
    onEnter {
        // A Loading detail names the video to load. Once a seed has replaced Loading, the state's
        // own videoId is used instead.
        val detailVideoId = (snapshot.videoDetail as? VideoDetailState.Loading)?.videoId ?: snapshot.videoId
        // The epoch is read before the suspending load so the remote merge is tagged with the load
        // that started it.
        val loadEpoch = snapshot.loadEpoch
        val requestedPlayerCode = snapshot.initialPlayerCode
        when (val result = loadVideoDetailWithPlayersUseCase(detailVideoId)) {
            is Either.Right -> {
                val outcome = result.value
                // For a local-first outcome, the player choice is based on the local detail.
                val detail = when (outcome) {
                    is DetailLoadOutcome.RemoteOnly -> outcome.detail
                    is DetailLoadOutcome.LocalOnly -> outcome.detail
                    is DetailLoadOutcome.LocalFirst -> outcome.local
                }
                val selectedPlayerCode = if (requestedPlayerCode != null) {
                    requestedPlayerCode.takeIf { it in detail.playerCodes } ?: detail.defaultPlayerCode
                } else {
                    detail.defaultPlayerCode
                }
                val detailFailure = (outcome as? DetailLoadOutcome.LocalFirst)?.detailFailure
                // A snapshot with a failed remote detail falls back to local data. No remote merge
                // is launched on this path.
                if (outcome is DetailLoadOutcome.LocalFirst && outcome.isOnlineSnapshot && detailFailure != null) {
                    return@onEnter mutate {
                        unseedFirstFrame()
                            .withFailedDetailFallback(detailVideoId, outcome, detailFailure, requestedPlayerCode)
                            .settleAfterFirstFrameSeed(this)
                    }
                }
                if (outcome is DetailLoadOutcome.LocalFirst && outcome.isOnlineSnapshot) {
                    // The merge is launched before the mutation. It cannot dispatch early, because
                    // it waits until this snapshot state has settled.
                    onLaunchRemoteMerge(detailVideoId, loadEpoch, outcome.fetchRemote)
                    // The snapshot's episodes are used only when no player was requested or the
                    // request matches the snapshot's player. Otherwise the catalog starts loading.
                    val snapshotCatalog = outcome.snapshotEpisodes
                        ?.takeIf { requestedPlayerCode == null || requestedPlayerCode == it.player.playerCode }
                        ?.let { buildSnapshotCatalog(detailVideoId, outcome.local, it) }
                    return@onEnter mutate {
                        unseedFirstFrame().copy(
                            isAutoPlayEnabled = false,
                            videoDetail = VideoDetailState.Success(
                                outcome.local.toUiModel(),
                                DetailOrigin.LocalFirst,
                                isFromSnapshot = true,
                                snapshotSavedAtMs = outcome.snapshotSavedAtMs,
                            ),
                            playCatalog = snapshotCatalog
                                ?: buildInitialCatalogLoading(detailVideoId, outcome.local, selectedPlayerCode),
                            playback = if (snapshotCatalog != null) PlaybackState.Idle.Empty else playback,
                            pendingAutoPlay = null,
                        ).settleAfterFirstFrameSeed(this)
                    }
                }
                // Remote-only and local-only outcomes are final. Local-first renders local data
                // now and defers autoplay until the remote merge arrives.
                when (outcome) {
                    is DetailLoadOutcome.RemoteOnly -> mutate {
                        unseedFirstFrame()
                            .withFinalDetail(outcome.detail, DetailOrigin.Remote, detailVideoId, selectedPlayerCode)
                            .settleAfterFirstFrameSeed(this)
                    }
                    is DetailLoadOutcome.LocalOnly -> mutate {
                        unseedFirstFrame()
                            .withFinalDetail(outcome.detail, DetailOrigin.LocalOnly, detailVideoId, selectedPlayerCode)
                            .settleAfterFirstFrameSeed(this)
                    }
                    is DetailLoadOutcome.LocalFirst -> {
                        // The merge is launched before the mutation. It waits for this state to
                        // settle before dispatching, so the order is not a race.
                        onLaunchRemoteMerge(detailVideoId, loadEpoch, outcome.fetchRemote)
                        mutate {
                            // Autoplay stays off here. The local autoPlay value is parked in
                            // pendingAutoPlay until the remote merge resolves it.
                            unseedFirstFrame().copy(
                                isAutoPlayEnabled = false,
                                videoDetail = VideoDetailState.Success(
                                    outcome.local.toUiModel(),
                                    DetailOrigin.LocalFirst,
                                    pendingRemoteUpgrade = isBuiltFromLocalCacheOnly(outcome.local),
                                ),
                                playCatalog = buildInitialCatalogLoading(detailVideoId, outcome.local, selectedPlayerCode),
                                pendingAutoPlay = outcome.local.autoPlay,
                            ).settleAfterFirstFrameSeed(this)
                        }
                    }
                }
            }
            is Either.Left -> {
                // The message is fixed for a confirmed not-found and otherwise built by
                // offlineAwareErrorText. The network and not-found flags are passed to the error
                // state separately.
                val error = result.value
                mutate {
                    unseedFirstFrame().copy(
                        videoDetail = VideoDetailState.Error(
                            detailVideoId,
                            if (error.isConfirmedNotFound()) "资源已下架"
                            else offlineAwareErrorText(error.toFriendlyMessage()),
                            error.isNetworkFailure(),
                            error.isConfirmedNotFound(),
                        ),
                    )
                }
            }
        }
    }
}

/** 去掉首帧占位带来的目录与选集，回到空白状态。 */
private fun EpisodeState.Active.unseedFirstFrame(): EpisodeState.Active {
    // Only a seeded state is reset, and both catalog and playback return to idle. An unseeded
    // state is returned as is.
    if (videoDetail.isFirstFrameSeed()) {
        return copy(
            playCatalog = PlayCatalogState.Idle,
            playback = PlaybackState.Idle.Empty,
        )
    }
    return this
}

/** 在线快照拿到了但详情请求失败：用本地数据兜底展示，必要时补一个占位播放器。 */
private fun EpisodeState.Active.withFailedDetailFallback(
    videoId: String,
    outcome: DetailLoadOutcome.LocalFirst,
    error: VideoError,
    requestedPlayerCode: String?,
): EpisodeState.Active {
    // Transient failures still allow snapshot playback. Any other failure marks the snapshot as
    // rejected by the remote.
    val transientRemoteFailure = error.isTransientRemoteFailure()
    // With no players, a requested code and a transient failure, a placeholder player is added
    // whose code and name are both the requested code. This keeps the requested player selectable.
    val detail = if (outcome.local.players.isEmpty() && requestedPlayerCode != null && transientRemoteFailure) {
        outcome.local.copy(players = listOf(PlayerEntry(requestedPlayerCode, requestedPlayerCode)))
    } else {
        outcome.local
    }
    val noPlayers = detail.players.isEmpty()
    // The player choice uses the possibly patched detail, so the placeholder code is accepted when
    // it was requested.
    val selectedPlayerCode = if (requestedPlayerCode != null) {
        requestedPlayerCode.takeIf { it in detail.playerCodes } ?: detail.defaultPlayerCode
    } else {
        detail.defaultPlayerCode
    }
    val snapshotCatalog = outcome.snapshotEpisodes
        ?.takeIf { requestedPlayerCode == null || requestedPlayerCode == it.player.playerCode }
        ?.let { buildSnapshotCatalog(videoId, detail, it) }
    // Snapshot playback is allowed only when the failure was transient and at least one player
    // exists.
    val settled = copy(
        isAutoPlayEnabled = false,
        videoDetail = VideoDetailState.Success(
            detail.toUiModel(),
            DetailOrigin.Merged,
            noPlayers,
            isFromSnapshot = true,
            snapshotPlayAllowed = transientRemoteFailure && !noPlayers,
            snapshotRemoteRejected = !transientRemoteFailure,
        ),
        playCatalog = snapshotCatalog ?: buildInitialCatalogLoading(videoId, detail, selectedPlayerCode),
        playback = if (snapshotCatalog != null) PlaybackState.Idle.Empty else playback,
        pendingAutoPlay = null,
    )
    if (!noPlayers) {
        return settled
    }
    // Without players, the remote-unavailable playback gate is settled on top of the fallback
    // state.
    return settled.settleRemoteUnavailablePlaybackGate()
}

/**
 * Sets a final detail and always restarts the catalog as Loading, or as Error when no player code
 * is available. Callers that want to keep the old episode list must reapply it afterwards.
 */
private fun EpisodeState.Active.withFinalDetail(
    detail: VideoDetailWithPlayers,
    origin: DetailOrigin,
    videoId: String,
    playerCode: String?,
): EpisodeState.Active {
    val success = VideoDetailState.Success(
        detail.toUiModel(),
        origin,
        pendingRemoteUpgrade = origin == DetailOrigin.Remote && isBuiltFromLocalCacheOnly(detail),
    )
    return copy(
        isAutoPlayEnabled = isAutoPlayEnabled || detail.autoPlay,
        videoDetail = success,
        remoteDetail = if (origin == DetailOrigin.Remote) detail else null,
        pendingStyleTagDetail = if (origin == DetailOrigin.Remote) detail else null,
        playCatalog = buildInitialCatalogLoading(videoId, detail, playerCode),
        pendingAutoPlay = null,
    )
}

/** 详情仍在加载时，用整页缓存快照先铺出首帧（详情、目录与选集）。 */
fun EpisodeState.Active.withFirstFrameSeed(
    snapshot: DetailPageSnapshot?,
    selection: EpisodeSelection?,
    resumeFromHistory: Boolean,
    history: FirstFrameHistory?,
): EpisodeState.Active {
    // Seeds only while the detail is still Loading. A later real result is never overwritten, and
    // a null snapshot changes nothing.
    if (snapshot == null || videoDetail !is VideoDetailState.Loading) {
        return this
    }
    val detail = snapshot.detail
    // The snapshot's episodes are used only if no player was requested or the request matches.
    // Their player must also appear in the snapshot detail. Episodes are sorted by episodeNum
    // before use.
    val snapshotEpisodes = snapshot.episodes
        ?.takeIf { initialPlayerCode == null || initialPlayerCode == it.playerCode }
        ?.let { episodes ->
            detail.players.firstOrNull { it.code == episodes.playerCode }?.let { entry ->
                SnapshotEpisodes(snapshotPlayerOf(entry), episodes.episodes.sortedBy { it.episodeNum })
            }
        }
    val snapshotCatalog = snapshotEpisodes?.let { buildSnapshotCatalog(videoId, detail, it) }
    val seededSelection = snapshotEpisodes?.let {
        seedSelection(it, detail.defaultPlayerCode, selection, resumeFromHistory, history)
    }
    // Autoplay stays off while seeded. firstFrameSeed marks this Success so the loader's unseed
    // and settle steps can find it.
    return copy(
        isAutoPlayEnabled = false,
        videoDetail = VideoDetailState.Success(
            detail.toUiModel(),
            DetailOrigin.LocalFirst,
            isFromSnapshot = true,
            snapshotSavedAtMs = snapshot.savedAtMs,
            firstFrameSeed = true,
        ),
        playCatalog = snapshotCatalog ?: playCatalog,
        playback = if (seededSelection != null) {
            // The seeded selection is marked provisional. A failed selection leaves the current
            // playback untouched.
            PlaybackState.Idle(seededSelection, provisionalSelection = true)
        } else {
            playback
        },
        pendingAutoPlay = null,
    )
}
