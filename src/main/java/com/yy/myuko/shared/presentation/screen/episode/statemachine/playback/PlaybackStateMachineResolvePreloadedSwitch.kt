/*
 * Decides whether switching to an episode can reuse a preloaded player, or what the slower path
 * must be given instead. An in-flight preload that has already finished is checked first, so an
 * unusable player misses before any ad gate runs. Otherwise the ad gate runs alongside the cache
 * lookup and any remaining in-flight wait. After that, the loaded player is looked up again and
 * checked. A miss returns a gate, which can carry an exchanged formal source, while a hit builds a
 * Playing state and can register a deferred formal exchange on the state machine. The cached
 * source, loaded players, deferredFormalExchange and quality auto-downgrade state all live on
 * playbackStateMachine.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerCreationLimitException
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PreGrantedAdGate
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlin.time.TimeSource
import org.openani.mediamp.features.AspectRatioMode

/**
 * Resolve a switch to [episodeName] from an already loaded (or in-flight) preloaded player.
 *
 * Returns [PlaybackStateMachine.PreloadSwitch.Hit] when the preloaded player can be played directly,
 * [PlaybackStateMachine.PreloadSwitch.PrefetchCandidate] when only a joined or cached prefetch exists, and
 * otherwise a [PlaybackStateMachine.PreloadSwitch.Miss] carrying the [PreGrantedAdGate] the ad gate produced.
 */
internal suspend fun CoroutineScope.resolvePreloadedSwitch(
    playbackStateMachine: PlaybackStateMachine,
    alreadyLoaded: Playable?,
    episodeName: String,
    episodeNum: Int,
    selection: EpisodeSelection,
    targetQuality: VideoQualityUi,
    formal: Boolean,
    isSuperseded: () -> Boolean,
    formalPrepared: PreparedPlaySource.Remote?,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    actionTag: String,
): PlaybackStateMachine.PreloadSwitch {
    // Without an already loaded player, wait for an in-flight preload of this episode.
    val inFlightWait = if (alreadyLoaded == null) {
        // UNDISPATCHED runs awaitInFlightPlayable on the current thread up to its first
        // suspension, so if no waiting is needed the Deferred is already complete when isCompleted
        // is checked below.
        async(start = CoroutineStart.UNDISPATCHED) { awaitInFlightPlayable(playbackStateMachine, episodeName, episodeNum) }
    } else {
        null
    }

    // This branch runs only when the in-flight result needed no waiting; a still-pending wait is
    // awaited later, overlapping with the ad gate.
    if (inFlightWait != null && inFlightWait.isCompleted) {
        val inFlightPlayable = inFlightWait.await()
        if (inFlightPlayable == null) {
            // No preloaded player: only a joined adjacent resolve or a cached source can still serve as a prefetch.
            val joined = playbackStateMachine.awaitAdjacentResolve(episodeName, episodeNum)
            // The cache is consulted only when no adjacent resolve was joined, because joined
            // already qualifies the episode as a prefetch candidate.
            val cached = !joined && playbackStateMachine.getCachedResolvedSource(episodeName, episodeNum) != null
            if (!joined && !cached) {
                return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "no-loaded-player")
            }
            // The prefix tags the miss reason with its source, so a failed precheck after a cache
            // hit reads as "cached-" followed by the precheck's reason.
            val via = if (joined) "joined" else "cached"
            val precheckMiss = playbackStateMachine.prefetchPrecheck(episodeName, episodeNum, selection, targetQuality)
            if (precheckMiss != null) {
                return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "$via-$precheckMiss")
            }
            return PlaybackStateMachine.PreloadSwitch.PrefetchCandidate
        }
        // A finished but unusable in-flight player misses here without running the gate; a usable
        // one falls through and is read again by the await further down.
        playbackStateMachine.resolvePreloadedSwitchMissReasonFor(
            episodeName,
            episodeNum,
            selection,
            targetQuality,
            inFlightPlayable,
            formal,
        )?.let { switchMiss ->
            return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, switchMiss)
        }
    }

    // Start the gate-wait clock and take the switch ad deadline before the gate runs.
    val gateWaitMark = TimeSource.Monotonic.markNow()
    // The deadline is read once, before the gate coroutine starts, and passed in by value.
    val switchDeadline = playbackStateMachine.takeSwitchAdDeadline()
    // The default start lets the gate run concurrently with the cache lookup and the in-flight
    // wait that follow.
    val gateAsync = async { runSwitchAdGate(playbackStateMachine, selection, switchDeadline) }

    val cachedSource = playbackStateMachine.getCachedResolvedSource(episodeName, episodeNum)
    // Null when there is no cached source or when selectedQualityIndex is outside qualityOptions.
    val cachedQuality: VideoQuality? = cachedSource?.qualityOptions?.getOrNull(cachedSource.selectedQualityIndex)?.quality

    // An already loaded player wins; otherwise this suspends on the in-flight wait, which may
    // yield null.
    val loadedBeforeGate: Playable? = alreadyLoaded ?: inFlightWait?.await()

    // [gateTimedOut] == the deadline fired before the gate finished.
    val (gateResult, gateTimedOut) = gateAsync.await()
    // Measured from just before the gate was started, so it covers the gate and any overlapping
    // in-flight wait.
    val gateWaitMs = gateWaitMark.elapsedNow().inWholeMilliseconds
    val adShown = gateResult.adToken != null
    val gate = PreGrantedAdGate(gateResult.adToken, gateResult.adSignature)
    if (gateTimedOut) {
        PlaybackStateMachine.Logger.w { "PreloadHitGate 到总上限放行 episode=$episodeName waitMs=$gateWaitMs adToken=${gateResult.adToken != null} signature=${gateResult.adSignature != null}" }
    }

    // Prefer the player currently loaded for the episode; otherwise the one obtained before the gate.
    val loadedPlayable: Playable? = playbackStateMachine.getLoadedPlayable(episodeName, episodeNum) ?: loadedBeforeGate
    val missReason: String? = if (loadedPlayable == null) {
        "no-loaded-player"
    } else {
        playbackStateMachine.resolvePreloadedSwitchMissReasonFor(
            episodeName,
            episodeNum,
            selection,
            targetQuality,
            loadedPlayable,
            formal,
        )
    }

    PlaybackStateMachine.SwitchRaceLogger.d {
        "PlaybackSM: $actionTag → preload hit gate for $episodeName " +
            "现场问闸(gateMs=$gateWaitMs adShown=$adShown timedOut=$gateTimedOut)" +
            " waitMs=$gateWaitMs reuse=${missReason == null}" +
            if (missReason == null) {
                ""
            } else {
                " miss=$missReason"
            }
    }

    // On a miss without a fresh gate credential, exchange the prepared formal source now and hand it to the
    // full chain instead of deferring the exchange.
    val willMiss = isSuperseded() || loadedPlayable == null || missReason != null
    // Only a miss with a prepared formal source, not superseded and without a new gate credential,
    // exchanges now; every other case keeps the plain gate.
    val outcomeGate = if (formalPrepared == null || !willMiss || isSuperseded() ||
        gateCarriesNewCredential(gateResult.adToken, gateResult.adSignature)
    ) {
        gate
    } else {
        // Removes the deferred formal exchange for this selection before exchanging immediately.
        playbackStateMachine.dropDeferredFormalExchange("full_chain") { it.selection == selection }
        val handover = playbackStateMachine.exchangePrefetchedQualities(selection, formalPrepared, cachedQuality, true)
        PlaybackStateMachine.Logger.i { "event=prefetch_formal_exchange_handover episode=$episodeName path=preload ok=${handover.isRight()} miss=${missReason ?: "no-loaded-player"} → 交给完整链路直接用，不再兑换" }
        // getOrNull leaves the handed-over source null when the exchange returned a Left, so the
        // full chain gets only the token and signature.
        PreGrantedAdGate(gateResult.adToken, gateResult.adSignature, handover.getOrNull())
    }

    if (isSuperseded()) {
        // Superseded takes precedence over every other miss reason and carries only the plain
        // gate.
        return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "superseded", gate)
    }

    if (loadedPlayable == null || missReason != null) {
        // A null reason here can only mean there is no loaded player, so that becomes the reported
        // reason.
        return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, missReason ?: "no-loaded-player", outcomeGate)
    }

    // A shown ad or a signature has to go through the exchange, so these are misses as well.
    if (adShown) {
        return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "ad-shown-exchange-with-token", gate)
    }
    if (gateResult.adSignature != null) {
        return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "signature-exchange", gate)
    }
    // Read again rather than reusing cachedSource; requireNotNull throws if no cached source is
    // present at this point.
    val source = requireNotNull(playbackStateMachine.getCachedResolvedSource(episodeName, episodeNum))
    val qualityOptions = source.qualityOptions.map { it.toUiModel() }
    val qualityIndex = source.selectedQualityIndex

    PlaybackStateMachine.SwitchRaceLogger.d { "PlaybackSM: $actionTag → preload hit, direct play for $episodeName (skip access check + exchange; ad gate passed in ${gateWaitMs}ms)" }

    val resumePositionMs = try {
        // Yields the resume position for the preloaded player; a player-creation limit turns the
        // hit into a miss.
        playbackStateMachine.onResumePreloaded(episodeName, episodeNum)
    } catch (_: PlayerCreationLimitException) {
        return PlaybackStateMachine.resolvePreloadedSwitchMiss(actionTag, episodeName, "player-creation-limit", outcomeGate)
    }

    // The formal exchange is deferred until after the first frame.
    val deferredExchange: PlaybackStateMachine.DeferredFormalExchange?
    if (formalPrepared != null) {
        // The near-expiry flag travels with the deferred exchange so it can be acted on after the
        // first frame.
        val nearExpiry = playbackStateMachine.isPrefetchCredentialNearExpiry(formalPrepared, source)
        deferredExchange = PlaybackStateMachine.DeferredFormalExchange(selection, formalPrepared, cachedQuality, nearExpiry)
        // Published on the state machine and also returned in the Hit, so both see the same
        // deferred exchange.
        playbackStateMachine.deferredFormalExchange.value = deferredExchange
        PlaybackStateMachine.Logger.i { "event=prefetch_formal_exchange_deferred episode=$episodeName path=preload gateMs=$gateWaitMs near_expiry=${if (nearExpiry) 1 else 0} 预载命中直接起播，正式兑换挪到首帧后" }
    } else {
        deferredExchange = null
    }

    // Reports the starting quality to auto-downgrade only when qualityIndex is within
    // qualityOptions.
    qualityOptions.getOrNull(qualityIndex)?.let {
        playbackStateMachine.qualityAutoDowngrade.onPlaybackStarted(it.quality)
    }
    playbackStateMachine.qualityAutoDowngrade.takeEnteredByLineSwitch()
    val autoQuality = playbackStateMachine.autoQualityFor(source)
    playbackStateMachine.settleStallPromptReturn(selection)
    // autoQualityDecided is true once autoQualityMode holds a value, and userQualityPickSeq
    // captures the pick counter as it stands at start.
    val started = PlaybackState.Playing(
        selection,
        qualityOptions,
        qualityIndex,
        loadedPlayable,
        resumePositionMs,
        ContinueWatchingResolution.Completed,
        playbackSpeed,
        aspectRatioMode,
        autoQuality = autoQuality,
        autoQualityDecided = playbackStateMachine.autoQualityMode.value != null,
        userQualityPickSeq = playbackStateMachine.userQualityPickCounter.value,
        autoQualityCapRank = playbackStateMachine.autoQualityCapRank(),
        autoQualityEnabled = playbackStateMachine.autoQualityEnabled(),
    )
    // deferredExchange is null whenever no prepared formal source was given.
    return PlaybackStateMachine.PreloadSwitch.Hit(started, deferredExchange)
}
