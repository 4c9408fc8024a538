/*
 * Runs when the episode screen enters an Active session whose play catalog is Loading: it loads
 * player lines and their episode lists, retries a failed first load once, and writes the outcome
 * back as catalog, playback and missing-episode state through mutate. A first load, with no
 * catalog yet, calls the initial use case with the snapshot's initial player and episode. A
 * reload, with a catalog kept in Loading, probes only the target line and merges it into that
 * catalog. When the target line lacks the current episode during an automatic or strict switch, it
 * records the failure and either hands off to the next candidate line or reports that switching
 * failed. The top-level helpers decide episode identity, line candidates, retry eligibility and
 * resume position for that flow.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.freeletics.flowredux2.ConditionBuilder
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.isOffline
import com.yy.myuko.shared.domain.playback.error.toFriendlyMessage
import com.yy.myuko.shared.domain.playback.usecase.CachedPlayerRedirect
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesResult
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesUseCase
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.MissingEpisodeOrigin
import com.yy.myuko.shared.presentation.screen.episode.PlayCatalogState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.carriedRetryContext
import com.yy.myuko.shared.presentation.screen.episode.errorLineRoundEpisode
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.withSelection
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.mapper.withPlayer
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import kotlinx.coroutines.delay

/**
 * Shared by every log event below. Each event is a key=value line starting with event=, so the
 * event names can be searched.
 */
private val PlayCatalogLogger: Logger = logger("PlayCatalog")

/** 启动后台加载当前 Active 会话所属的线路与集目录。 */
fun <Action> ConditionBuilder<
    EpisodeState.Active,
    EpisodeState,
    Action,
>.startPlayCatalogLoadingForActive(
    loadPlayerSourcesUseCase: LoadPlayerSourcesUseCase,
    loadInitialPlayerSourcesUseCase: LoadInitialPlayerSourcesUseCase,
    onGetCurrentPosition: suspend () -> Long,
    onRefreshPool: () -> Unit,
    onRememberPlayerSelection: suspend (videoId: String, playerCode: String) -> Unit,
    isNetworkOnline: suspend () -> Boolean,
    onCachedPlayerRedirect: suspend (videoId: String, redirect: CachedPlayerRedirect, isOnline: Boolean) -> Unit,
    onAutoLineSwitchNext: (targetPlayerCode: String, reason: String, resumePositionMs: Long?, historyLookupSelection: EpisodeSelection?) -> Unit,
    onLineSwitchFallbackFailed: (message: String, resumePositionMs: Long?) -> Unit,
    onLineSwitchSucceeded: (switchedTip: String) -> Unit,
) {
    // Returns the ChangedState from whichever mutate branch runs. Callbacks are invoked before
    // that value is returned, so they fire before the new state is applied.
    onEnter {
        // Precondition: playCatalog must be Loading when this state is entered. Any other subtype
        // makes this cast throw ClassCastException.
        val loading = snapshot.playCatalog as PlayCatalogState.Loading
        val videoId = loading.videoId
        val preferredPlayerCode = loading.loadingPlayerCode
        val availablePlayerCodes = loading.availablePlayerCodes
        val existingCatalog = loading.catalog
        val activeSelection = snapshot.selection
        // A missing-episode origin is kept only on a manual reload of an existing catalog for the
        // same video, and only while the user is still on the episode it landed on. Any other
        // navigation drops it.
        val trackedMissingOrigin = snapshot.missingEpisodeOrigin?.takeIf {
            existingCatalog != null &&
                !loading.autoLineSwitch &&
                it.videoId == videoId &&
                it.landed == activeSelection
        }
        // Matching prefers the originally wanted episode over the substitute. Example: the user
        // wanted episode 5, landed on 4 on line B, then switches to line C; C is probed for
        // episode 5, not 4.
        val matchEpisodeName = trackedMissingOrigin?.origin?.episodeName
            ?: activeSelection?.episodeName
        val matchEpisodeNum = trackedMissingOrigin?.origin?.episodeNum
            ?: activeSelection?.episodeNum

        // Without loaded detail, a placeholder carries only the video id and one PlayerEntry per
        // available code, with the code passed for both arguments. The use cases can still probe
        // lines before the detail arrives.
        val detail = (snapshot.videoDetail as? VideoDetailState.Success)?.detail
        val playersInput = detail?.toDomain() ?: VideoDetailWithPlayers(
            videoId,
            "",
            "",
            "",
            "",
            "",
            emptyList(),
            null,
            0.0,
            0,
            false,
            false,
            false,
            availablePlayerCodes.map { code ->
                PlayerEntry(code, code)
            },
        )

        // 首次加载才查询网络状态；已有目录时按在线处理。
        val isOnline = if (existingCatalog == null) isNetworkOnline() else true

        // 首次加载走 initial 用例；已有目录时只探测目标线路并包装成同一结果类型。
        suspend fun loadOnce(online: Boolean): Either<PlaybackError, LoadInitialPlayerSourcesResult> =
            if (existingCatalog == null) {
                // The initial path ignores loading.loadingPlayerCode and the match episode. It
                // uses the session's initial player code and episode and the online flag from the
                // caller.
                loadInitialPlayerSourcesUseCase(
                    playersInput,
                    snapshot.initialPlayerCode,
                    snapshot.initialEpisodeNum,
                    snapshot.initialEpisodeName,
                    online,
                )
            } else {
                // Only the preferred line is probed, matching by name or number. The single result
                // is wrapped so both paths fold the same way; only sources and activePlayerCode
                // are passed here.
                loadPlayerSourcesUseCase(
                    playersInput,
                    preferredPlayerCode,
                    matchEpisodeName,
                    matchEpisodeNum,
                ).map { probed ->
                    LoadInitialPlayerSourcesResult(
                        sources = listOf(probed),
                        activePlayerCode = probed.player.playerCode,
                    )
                }
            }
        // 满足重试条件时延迟后再加载一次。
        var result = loadOnce(isOnline)
        // At most one retry is made. Whatever the second attempt returns is final, with no further
        // delay or attempt.
        val firstError = result.leftOrNull()
        if (
            firstError != null &&
            shouldRetryCatalogLoadForKeptIntent(
                isInitialLoad = existingCatalog == null,
                hasPendingPlayRequest = snapshot.pendingPlayRequest,
                error = firstError,
            )
        ) {
            // The reason reads kept_play_intent whenever a play request is pending, even if the
            // error is also a transient network failure.
            PlayCatalogLogger.i {
                "event=catalog_retry videoId=$videoId playerCode=$preferredPlayerCode reason=${
                    if (snapshot.pendingPlayRequest) "kept_play_intent" else "transient_network"
                } error=${firstError::class.simpleName} delayMs=$CATALOG_LOAD_RETRY_DELAY_MS"
            }
            delay(CATALOG_LOAD_RETRY_DELAY_MS)
            // The retry reuses the isOnline value computed before the first attempt; network
            // status is not queried again.
            result = loadOnce(isOnline)
            PlayCatalogLogger.i {
                "event=catalog_retry_result videoId=$videoId playerCode=$preferredPlayerCode result=${
                    if (result.isRight()) {
                        "ok"
                    } else {
                        "failed error=${result.leftOrNull()?.let { e -> e::class.simpleName }}"
                    }
                }"
            }
        }
        // Failure keeps or restores a usable catalog when one exists. Success updates the catalog
        // and may redirect, switch lines or start playback.
        result.fold(
            ifLeft = { error ->
                val activePlayerForFailure = activeSelection?.playerCode
                if (existingCatalog != null && activePlayerForFailure != null) {
                    // If the previous line's players were already released, playback cannot
                    // continue. It becomes a Source error for the same selection, keeping any
                    // retry context and the offline flag, and the caller is told with the resume
                    // position. Otherwise only the catalog is restored and the current playback is
                    // left untouched.
                    if (loading.previousPlayersReleased) {
                        val message = error.toFriendlyMessage()
                        val changed = mutate {
                            copy(
                                playCatalog = PlayCatalogState.Success(
                                    catalog = existingCatalog,
                                    activePlayerCode = activePlayerForFailure,
                                ),
                                playback = PlaybackState.Error.Source(
                                    selection = activeSelection,
                                    message = message,
                                    retryContext = playback.carriedRetryContext(),
                                    offline = error.isOffline,
                                ),
                            )
                        }
                        onLineSwitchFallbackFailed(
                            message,
                            loading.resumePositionMs,
                        )
                        changed
                    } else {
                        mutate {
                            copy(
                                playCatalog = PlayCatalogState.Success(
                                    catalog = existingCatalog,
                                    activePlayerCode = activePlayerForFailure,
                                ),
                            )
                        }
                    }
                } else {
                    // Reached on a first load, or when no player is selected. The whole catalog
                    // becomes an Error, flagged as no-content for the four availability cases
                    // listed in isNoContentError.
                    mutate {
                        copy(
                            playCatalog = PlayCatalogState.Error(
                                videoId = videoId,
                                message = error.toFriendlyMessage(),
                                isNoContent = error.isNoContentError(),
                            ),
                        )
                    }
                }
            },
            ifRight = { loaded ->
                onRefreshPool()
                val nameByCode = (snapshot.videoDetail as? VideoDetailState.Success)
                    ?.detail
                    ?.playerCodeToName
                    .orEmpty()
                val sourcesWithNames = loaded.sources.map { probed ->
                    val canonicalName = nameByCode[probed.player.playerCode]
                    // Line names come from the detail's code-to-name map when it has the code.
                    // Otherwise the probed name is kept.
                    if (canonicalName != null) {
                        probed.copy(player = probed.player.copy(playerName = canonicalName))
                    } else {
                        probed.copy(player = probed.player)
                    }
                }
                val snapshotActive = sourcesWithNames.first {
                    it.player.playerCode == loaded.activePlayerCode
                }
                val resolvedActivePlayerCode = snapshotActive.player.playerCode
                val catalog = existingCatalog?.withPlayer(
                    player = snapshotActive.player,
                    episodes = snapshotActive.episodes,
                ) ?: PlayCatalogUiModel.from(
                    videoId = videoId,
                    players = sourcesWithNames.map { it.player },
                    playerEpisodes = sourcesWithNames.associate { it.player.playerCode to it.episodes },
                    availablePlayerCodes = availablePlayerCodes,
                )
                val matchedEpisodeItem = snapshotActive.matchedEpisode

                val previousCode = activeSelection?.playerCode
                if (
                    (loading.autoLineSwitch || loading.strictEpisode) &&
                    existingCatalog != null &&
                    activeSelection != null &&
                    previousCode != null &&
                    matchedEpisodeItem != null &&
                    !isSameEpisode(
                        activeSelection,
                        matchedEpisodeItem.episodeName,
                        matchedEpisodeItem.episodeNum,
                    )
                ) {
                    // 目标线路没有当前集：记录本轮失败，继续找下一条有本集的线路。
                    val tripped = snapshot.errorLineRound
                        .recordFailed(
                            snapshot.errorLineRoundEpisode,
                            resolvedActivePlayerCode,
                        )
                    // The candidate list skips lines already tried for this round's episode,
                    // including the one just recorded. It uses the merged catalog's episode lists
                    // to rule out lines known to lack the episode.
                    val nextCode = nextAutoSwitchLineCode(
                        availablePlayerCodes = availablePlayerCodes,
                        previousPlayerCode = previousCode,
                        selection = activeSelection,
                        knownEpisodes = catalog.playerEpisodes,
                        skip = tripped.triedFor(snapshot.errorLineRoundEpisode),
                    )
                    PlayCatalogLogger.w {
                        "event=auto_line_switch_episode_missing videoId=$videoId from=$previousCode to=$resolvedActivePlayerCode episode=${activeSelection.episodeNum} fallback=${matchedEpisodeItem.episodeNum} next=${nextCode ?: "none"} strict=${loading.strictEpisode}"
                    }
                    // The active code stays previousCode, not the probed line, so the catalog
                    // still points at the line the user was on. The probed line's episodes are
                    // still merged in.
                    val changed = mutate {
                        copy(
                            playCatalog = PlayCatalogState.Success(
                                catalog = catalog,
                                activePlayerCode = previousCode,
                            ),
                            playback = PlaybackState.Error.Source(
                                selection = activeSelection,
                                message = LINE_SWITCH_NO_EPISODE_MESSAGE,
                                retryContext = playback.carriedRetryContext(),
                            ),
                            errorLineRound = tripped,
                        )
                    }
                    // The reason is the auto-switch reason for automatic switches and error_panel
                    // for strict-only ones. Returning here skips remembering the selection, the
                    // redirect and the final mutate.
                    if (nextCode != null) {
                        onAutoLineSwitchNext(
                            nextCode,
                            if (loading.autoLineSwitch) loading.autoLineSwitchReason else "error_panel",
                            loading.resumePositionMs,
                            loading.historyLookupSelection,
                        )
                        return@onEnter changed
                    }
                    // No candidate is left, so the chain ends. The same fixed message goes to the
                    // caller with the kept resume position.
                    onLineSwitchFallbackFailed(
                        LINE_SWITCH_NO_EPISODE_MESSAGE,
                        loading.resumePositionMs,
                    )
                    return@onEnter changed
                }
                val switchedTip = loading.switchedTip
                if (
                    switchedTip != null &&
                    activeSelection != null &&
                    matchedEpisodeItem != null &&
                    isSameEpisode(
                        activeSelection,
                        matchedEpisodeItem.episodeName,
                        matchedEpisodeItem.episodeNum,
                    )
                ) {
                    // The success tip fires only when the new line landed on the same episode by
                    // name or number. A fallback to another episode gets no tip.
                    onLineSwitchSucceeded(switchedTip)
                }

                // 缺集起点追踪：回到原集则清除，跨集切源时记录起点。
                var landedMissingOrigin: MissingEpisodeOrigin? = null
                val nextPlaybackState = if (existingCatalog == null || matchedEpisodeItem == null) {
                    // A first load never selects an episode here, and neither does a probe with no
                    // matched episode, so playback resets to Idle.Empty.
                    PlaybackState.Idle.Empty
                } else {
                    val targetSelection = EpisodeSelection(
                        playerCode = resolvedActivePlayerCode,
                        episodeName = matchedEpisodeItem.episodeName,
                        episodeNum = matchedEpisodeItem.episodeNum,
                    )
                    // An explicit resume position from the Loading state wins. Otherwise the
                    // player's current position is queried.
                    val resumePositionMs = loading.resumePositionMs
                        ?: onGetCurrentPosition()
                    // This is true when the probed line has the originally wanted episode, matched
                    // by name or by number, since isSameEpisode accepts either.
                    val isOrigin = trackedMissingOrigin != null &&
                        isSameEpisode(
                            trackedMissingOrigin.origin,
                            targetSelection.episodeName,
                            targetSelection.episodeNum,
                        )
                    // Returning to the origin restores its saved position. Any other target keeps
                    // the position only if it is the same episode. Example: on episode 5 at 120000
                    // ms, landing on episode 4 gives 0; a later return to 5 gives 120000 again.
                    val effectiveResume = when {
                        isOrigin && trackedMissingOrigin != null -> trackedMissingOrigin.resumePositionMs
                        else -> switchSourceStartWith(
                            activeSelection,
                            targetSelection.episodeName,
                            targetSelection.episodeNum,
                            resumePositionMs,
                        )
                    }
                    val crossedEpisode = activeSelection != null &&
                        !isSameEpisode(
                            activeSelection,
                            targetSelection.episodeName,
                            targetSelection.episodeNum,
                        )
                    // Outcomes: back at the origin clears tracking, an existing origin moves to
                    // the new landing, and a manual cross-episode switch starts tracking from the
                    // current episode. An automatic switch never starts tracking.
                    landedMissingOrigin = when {
                        isOrigin -> null
                        trackedMissingOrigin != null -> trackedMissingOrigin.copy(
                            landed = targetSelection,
                        )
                        crossedEpisode && !loading.autoLineSwitch && activeSelection != null -> {
                            MissingEpisodeOrigin(
                                videoId = videoId,
                                origin = activeSelection,
                                resumePositionMs = resumePositionMs,
                                landed = targetSelection,
                            )
                        }
                        else -> null
                    }
                    if (isOrigin) {
                        PlayCatalogLogger.i {
                            "event=switch_source_back_to_origin videoId=$videoId player=$resolvedActivePlayerCode from=${activeSelection?.episodeNum} to=${targetSelection.episodeNum} resumeMs=$effectiveResume"
                        }
                    } else if (effectiveResume != resumePositionMs) {
                        PlayCatalogLogger.w {
                            "event=switch_source_episode_missing videoId=$videoId player=$resolvedActivePlayerCode from=${activeSelection?.episodeNum} to=${targetSelection.episodeNum} droppedResumeMs=$resumePositionMs"
                        }
                    }
                    // The history-lookup selection is passed only when playback starts from 0 on
                    // the same episode. A cross-episode landing or a kept position gets null.
                    snapshot.playback.withSelection(
                        targetSelection,
                        effectiveResume,
                        ResolveCause.SwitchSource,
                        loading.historyLookupSelection.takeIf {
                            effectiveResume == 0L && activeSelection != null &&
                                isSameEpisode(
                                    activeSelection,
                                    targetSelection.episodeName,
                                    targetSelection.episodeNum,
                                )
                        },
                    )
                }

                if (loading.rememberPlayerSelection) {
                    // Runs on both first loads and reloads, with the resolved line code rather
                    // than the requested one.
                    onRememberPlayerSelection(videoId, resolvedActivePlayerCode)
                }

                val cachedPlayerRedirect = loaded.cachedPlayerRedirect
                if (existingCatalog == null && cachedPlayerRedirect != null) {
                    // Redirects are only acted on for first loads. The reload path never passes a
                    // redirect into its result.
                    onCachedPlayerRedirect(
                        videoId,
                        cachedPlayerRedirect,
                        isOnline,
                    )
                }

                PlayCatalogLogger.i {
                    "event=catalog_ready videoId=$videoId active=$resolvedActivePlayerCode" +
                        " probes=${loaded.sources.size}" +
                        " episodes=${snapshotActive.episodes.size}" +
                        " initial=${existingCatalog == null}"
                }

                mutate {
                    // This overwrites missingEpisodeOrigin every time, so a null
                    // landedMissingOrigin clears any earlier tracking.
                    copy(
                        playCatalog = PlayCatalogState.Success(
                            catalog = catalog,
                            activePlayerCode = resolvedActivePlayerCode,
                        ),
                        playback = nextPlaybackState,
                        missingEpisodeOrigin = landedMissingOrigin,
                    )
                }
            },
        )
    }
}

/** 是否属于「无内容」类错误（无集、无可用集、无可用选择、无可用线路）。 */
fun PlaybackError.isNoContentError(): Boolean = when (this) {
    is PlaybackError.Availability.NoAvailableEpisodes,
    is PlaybackError.Availability.NoEpisodes,
        -> true
    // These two are matched by equality, as singleton cases, while the two above are matched by
    // type with is.
    PlaybackError.Availability.NoAvailableSelection,
    PlaybackError.Availability.NoAvailablePlayers,
        -> true
    else -> false
}

/** 集名或集号任一相同即视为同一集。 */
fun isSameEpisode(
    previous: EpisodeSelection,
    episodeName: String,
    episodeNum: Int,
): Boolean = previous.episodeName == episodeName || previous.episodeNum == episodeNum

/** 本次 catalog 加载失败是否属于网络瞬断（非离线）。 */
internal fun PlaybackError.isTransientCatalogNetworkFailure(): Boolean = when (this) {
    is PlaybackError.Load.PlayersFailed -> !offline
    is PlaybackError.Load.SourcesFailed -> true
    else -> false
}

/**
 * 自动切线候选：跳过当前线路与已试线路；已知集列表中缺当前集的线路也跳过。
 */
internal fun nextAutoSwitchLineCode(
    availablePlayerCodes: List<String>,
    previousPlayerCode: String?,
    selection: EpisodeSelection?,
    knownEpisodes: Map<String, List<EpisodeUiItem>>,
    skip: Set<String> = emptySet(),
): String? = availablePlayerCodes.firstOrNull { code ->
    if (code == previousPlayerCode || code in skip) return@firstOrNull false
    // A line whose episode list is not loaded yet counts as a candidate. Only lines known to lack
    // the episode are skipped.
    val episodes = knownEpisodes[code] ?: return@firstOrNull true
    // With no selection, any remaining line qualifies. Example: available [A, B, C], previous A,
    // skip {B}, and C's known list lacks the episode gives null.
    selection == null || episodes.any { isSameEpisode(selection, it.episodeName, it.episodeNum) }
}

/**
 * A retry needs all three: a first load, an error outside Availability, and either a pending play
 * request or a transient network failure. Example: PlayersFailed with offline set retries only if
 * a play request is pending, while SourcesFailed on a first load always retries.
 */
internal fun shouldRetryCatalogLoadForKeptIntent(
    isInitialLoad: Boolean,
    hasPendingPlayRequest: Boolean,
    error: PlaybackError,
): Boolean =
    isInitialLoad &&
        error !is PlaybackError.Availability &&
        (hasPendingPlayRequest || error.isTransientCatalogNetworkFailure())

/** 切到另一集时从头播放，同一集则沿用给定位置。 */
fun switchSourceStartWith(
    selection: EpisodeSelection?,
    matchedEpisodeName: String,
    matchedEpisodeNum: Int,
    positionMs: Long,
): Long =
    if (selection == null || isSameEpisode(selection, matchedEpisodeName, matchedEpisodeNum)) positionMs else 0L

/**
 * This is the delay before the single retry in the catalog load.
 */
private const val CATALOG_LOAD_RETRY_DELAY_MS = 1_000L

/**
 * This message is shown in the playback Source error and passed to onLineSwitchFallbackFailed when
 * a switched-to line lacks the current episode.
 */
private const val LINE_SWITCH_NO_EPISODE_MESSAGE = "该线路暂无本集，请换其它线路"
