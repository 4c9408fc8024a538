/*
 * Runs when the playback state machine enters the preparing state. It exchanges the selected
 * episode's play source under a resolve budget, then either starts or resumes a player and
 * overrides the state with Playing, or passes the failure through decidePlaybackRecovery to reach
 * an ad, login, access-retry or error state. invoke reads one snapshot and uses it in every
 * branch, while all side effects go through the shared PlaybackStateMachine: player start, source
 * caching, toasts and quality bookkeeping. On success, stale preloaded players are discarded
 * before reuse is chosen, the source is cached before the player starts, and Playing is built only
 * after the start returns.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.PlayerCreationLimitException
import com.yy.myuko.feature.videoplayer.player.stableKey
import com.yy.myuko.shared.domain.playback.error.toPlaybackDiagnosticFailureOrNull
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan
import com.yy.myuko.shared.presentation.screen.episode.startupResumeHintPlan
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * The `onEnter` effect of [PlaybackState.Preparing]: exchanges the play source, reuses a healthy
 * preloaded player or starts a new one, and then moves to [PlaybackState.Playing] or to the
 * state chosen by the recovery policy when the exchange fails.
 */
internal class PreparingEnterSpec(
    private val machine: PlaybackStateMachine,
) {
    /**
     * Builds the error page for a PlayerCreationLimitException. The retry context carries the
     * state's start position, speed, aspect ratio, skipLocal and allowServerPlaylist. It sets
     * forceResolve to true, and in invoke that flag turns off the cached-source lookup.
     */
    private fun playerCreateLimitError(
        state: ChangeableState<PlaybackState.Preparing>,
        selection: EpisodeSelection,
        currentQuality: VideoQualityUi?,
    ): ChangedState<PlaybackState> {
        PlaybackStateMachine.Logger.w { "event=player_create_limit_error_page episode=${decodeRetryKey(selection)} site=Preparing.onEnter" }
        // The override lambda has the Preparing state as its receiver, so startWith, playbackSpeed
        // and the other bare names come from the state at override time, not from the snapshot
        // taken in invoke.
        return state.override {
            PlaybackState.Error.Playback(
                selection = selection,
                message = "播放出了点问题，重试一下",
                retryContext =
                    PlaybackRetryContext(
                        targetQuality = currentQuality,
                        startWith = startWith,
                        playbackSpeed = playbackSpeed,
                        aspectRatioMode = aspectRatioMode,
                        forceResolve = true,
                        skipLocal = skipLocal,
                        allowServerPlaylist = allowServerPlaylist,
                    ),
            )
        }
    }

    /**
     * Every path ends in state.override or state.noChange. A watchdog timeout and a
     * player-creation limit both return early, and the remaining outcomes fall through the when on
     * the exchange result.
     */
    suspend operator fun invoke(state: ChangeableState<PlaybackState.Preparing>): ChangedState<PlaybackState> {
        // The snapshot is read once before any suspension. Later branches use it to describe the
        // state at entry, while override lambdas read some fields from this instead.
        val current = state.snapshot
        val selection = current.selection
        val currentQuality = current.currentQuality
        val name = selection.episodeName
        val num = selection.episodeNum
        // The preload flag is read once, so every reuse and discard decision in this run agrees on
        // it.
        val preloadReuseOn = machine.isPreloadEnabled()
        // The diagnostic session is requested before the exchange. Later, a Fail decision is
        // reported against result.sessionId when one is present.
        machine.onPlaybackDiagnosticSessionRequired(machine.toPlaybackDiagnosticContext(selection))

        PlaybackStateMachine.SwitchRaceLogger.d { "Preparing.onEnter ENTER name=$name num=$num" }
        PlaybackStateMachine.SwitchFixLogger.d { "Preparing.onEnter RE-ENTERED for $name (selection changed during Preparing, Bug1 fixed)" }

        // A first play that resumes from a saved position never takes the preloaded-player shortcut.
        val isInitialStartWithLoad =
            current.cause == ResolveCause.FirstPlay &&
                current.startWith > 0L
        // The cached source is only consulted for a plain remote prepare with preload reuse enabled.
        val cachedSource =
            if (preloadReuseOn &&
                !current.forceResolve &&
                current.cause != ResolveCause.SwitchQuality &&
                current.preparation is PreparedPlaySource.Remote
            ) {
                // Example: with preload on, forceResolve false, cause SwitchEpisode and a Remote
                // preparation, this lookup runs. The same state with cause SwitchQuality gets
                // null, so a quality switch never takes the cached-source path.
                machine.getCachedResolvedSource(name, num)
            } else {
                null
            }
        // True only for source or episode switches. It is passed to withResolveBudget together
        // with the exchange label and the resolve work.
        val switchCause =
            current.cause == ResolveCause.SwitchSource || current.cause == ResolveCause.SwitchEpisode
        // withResolveBudget wraps resolveResult. A non-null result carries the prepared outcome in
        // value and an optional diagnostic sessionId.
        val result = machine.withResolveBudget(selection, "exchange", switchCause, true) { resolveResult(machine, state) }
        if (result == null) {
            // The switch watchdog gave up before the exchange finished: show the source error page.
            PlaybackStateMachine.Logger.w { "Preparing: switch watchdog fired for $name cause=${current.cause}, override to Error.Source ${machine.resolveBudgetLogTail(selection)}" }
            // The timeout message is computed before the override, while selection still refers to
            // the episode that was exchanged.
            val timeoutMsg = machine.resolveTimeoutMessage(selection)
            return state.override {
                // This compares the receiver's selection with the one captured at entry. The
                // failure page is logged and the budget failure reported only when they match, so
                // a stale exchange neither logs nor counts against the budget.
                if (this.selection == selection) {
                    machine.logResolveFailPage(selection, "exchange", "timeout", machine.resolveTimeoutCode(selection))
                    machine.reportResolveBudgetFailure(selection)
                    // The retry context comes from the live state's allowServerPlaylist. The
                    // timeout auto re-exchange is attached unless resolveBudgetSpent reports the
                    // exchange budget as used up.
                    PlaybackState.Error.Source(
                        selection = selection,
                        message = timeoutMsg,
                        retryContext = this.switchFailureRetryContext(this.allowServerPlaylist),
                    ).withTimeoutAutoReexchangeUnlessBudgetSpent(machine.resolveBudgetSpent(selection, "exchange"))
                } else {
                    // The selection changed meanwhile; leave the newer state alone.
                    this
                }
            }
        }
        // result is known to be non-null here, because the null case returned above. Its result
        // field is an Either: Right holds the resolved source and Left holds the resolve error.
        val preparedResult = result.value
        val handle = preparedResult.result
        return when (handle) {
            is Either.Right -> {
                val source = handle.value
                // The loaded player is looked up only with preload on. It feeds both the reuse
                // check and the later discard decisions.
                val loadedPlayable =
                    if (preloadReuseOn) {
                        machine.getLoadedPlayable(name, num)
                    } else {
                        null
                    }
                // The errored check runs only when a loaded player exists, because the conditions
                // short-circuit.
                val preloadedPlayerErrored =
                    preloadReuseOn &&
                        loadedPlayable != null &&
                        machine.isPreloadedPlayerErrored(name, num)
                if (preloadedPlayerErrored) {
                    PlaybackStateMachine.Logger.w { "Preparing: preloaded player errored for $name, discard stale source before selecting reuse" }
                    // An errored preloaded player is discarded before reuse is considered. Because
                    // of preloadedPlayerErrored, the reuse branch below also returns null.
                    machine.onDiscardStalePreloaded(name, num)
                }
                // The preloaded player is reused only when the fresh exchange selects the same
                // quality code and the same trial flag as the cached source.
                val reuseSource =
                    if (cachedSource != null) {
                        val reusableCached =
                            if (!preloadedPlayerErrored) {
                                // The selected options are compared by index, and getOrNull turns
                                // an out-of-range index into null, which rules out reuse. Example:
                                // fresh option code X, trial false, against cached option code X,
                                // trial false, means reuse; a differing trial flag gives null.
                                val expectedQuality =
                                    source.qualityOptions.getOrNull(source.selectedQualityIndex)
                                val cachedQuality =
                                    cachedSource.qualityOptions.getOrNull(cachedSource.selectedQualityIndex)
                                if (loadedPlayable != null &&
                                    expectedQuality != null &&
                                    cachedQuality != null &&
                                    expectedQuality.quality.sameCodeAs(cachedQuality.quality) &&
                                    expectedQuality.isTrial == cachedQuality.isTrial
                                ) {
                                    cachedSource
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        if (reusableCached != null) {
                            // requireNotNull cannot fail here, because reusableCached is non-null
                            // only when loadedPlayable was non-null. The call combines the cached
                            // source, the fresh source and the loaded player.
                            withReusablePlayableFrom(reusableCached, source, requireNotNull(loadedPlayable))
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                // effectiveSource is the reused source when reuse passed, otherwise the freshly
                // exchanged one. Everything below reads qualities and flags from it.
                val effectiveSource = reuseSource ?: source
                // A preloaded player that cannot be reused is released before the new one is built.
                if (preloadReuseOn && !preloadedPlayerErrored && cachedSource != null && reuseSource == null && loadedPlayable != null) {
                    // This covers a cached source whose player exists but failed the quality or
                    // trial match. The errored case is excluded because it was already discarded
                    // above.
                    machine.onDiscardStalePreloaded(name, num)
                }
                val retryLogin = current.loginRetryRequest
                // A trial source while a login retry is pending stops preparation: the preloaded
                // player is discarded and the state waits for login with cause Retry. The three
                // true values sit where the other AwaitingLogin call below passes forceResolve,
                // skipLocal and allowServerPlaylist.
                if (effectiveSource.isTrial() && retryLogin != null) {
                    machine.onDiscardStalePreloaded(name, num)
                    machine.onLoginRequired(retryLogin.retry)
                    return state.override {
                        PlaybackState.AwaitingLogin(
                            selection,
                            currentQuality,
                            startWith,
                            playbackSpeed,
                            aspectRatioMode,
                            true,
                            true,
                            true,
                            sourceRecoveryCheckpointMs,
                            retryLogin,
                            retryLogin.retry,
                            ResolveCause.Retry,
                        )
                    }
                }
                // A quality switch on a remote source invalidates the preload cache. This runs
                // after reuse was decided, and reuse is never tried for SwitchQuality anyway.
                if (current.cause == ResolveCause.SwitchQuality && current.preparation is PreparedPlaySource.Remote) {
                    machine.onInvalidatePreloadCache()
                }

                // A reused source is already cached; only a freshly exchanged source is stored.
                if (reuseSource == null) {
                    // Only a fresh exchange is written to the cache, keyed by episode name and
                    // number, where getCachedResolvedSource looks it up.
                    machine.cacheResolvedSource(name, num, effectiveSource)
                } else {
                    PlaybackStateMachine.SwitchRaceLogger.d { "Preparing.onEnter → reuse healthy preloaded player for $name (exchange validated, keep existing playable)" }
                }

                // When the source was reused, this playable comes from the reuse combination;
                // otherwise it is the fresh source's current playable.
                val playable = effectiveSource.currentPlayable
                // The loaded player is read again after the discards above, whatever the preload
                // flag, but sameStable still requires preload to be on.
                val existingPlayable = machine.getLoadedPlayable(name, num)
                // A null existingPlayable makes the left side null, so it matches only when
                // playable.stableKey is also null. A first play that resumes from a saved position
                // is always false here and goes through onPlay.
                val sameStable =
                    preloadReuseOn &&
                        !isInitialStartWithLoad &&
                        existingPlayable?.stableKey == playable.stableKey
                // The start position is whatever onPlay or onResumePreloaded returns. It becomes
                // Playing's start position.
                val startPositionMs =
                    try {
                        if (!sameStable) {
                            PlaybackStateMachine.SwitchRaceLogger.d { "Preparing.onEnter → onPlay for $name (preloadReuseEnabled=$preloadReuseOn, loadedPlayable=$existingPlayable)" }
                            // The startup resume hint plan is armed before onPlay, so the plan is
                            // already in place when the player starts.
                            machine.onStartupPlan(selection, startupResumeHintPlan(current))
                            if (current.cause == ResolveCause.Retry) {
                                // The one-shot startup speed hold is armed only for cause Retry.
                                // Every other cause only logs the skip.
                                machine.onStartupSpeedHoldOnce(name, num)
                                PlaybackStateMachine.Logger.i { "event=startup_speed_hold_arm reason=retry episode=$name/$num cause=${current.cause}" }
                            } else {
                                PlaybackStateMachine.Logger.d { "event=startup_speed_hold_arm_skip reason=cause_not_retry episode=$name/$num cause=${current.cause}" }
                            }
                            // The flag flips only after onPlay returns normally. Any exception
                            // from onPlay, including the creation-limit exception or cancellation,
                            // makes the finally block reset the plan to None.
                            var onPlayCompleted = false
                            try {
                                machine.onPlay(name, num, playable).also { onPlayCompleted = true }
                            } finally {
                                // A failed start must not leave the startup hint plan armed.
                                if (!onPlayCompleted) {
                                    machine.onStartupPlan(selection, StartupResumeHintPlan.None.INSTANCE)
                                }
                            }
                        } else {
                            PlaybackStateMachine.SwitchRaceLogger.d { "Preparing.onEnter → onResumePreloaded for $name (loadedPlayable stableKey matched)" }
                            machine.onResumePreloaded(name, num)
                        }
                    } catch (e: PlayerCreationLimitException) {
                        // The catch covers both onPlay and onResumePreloaded. For onPlay, the
                        // finally has already disarmed the plan before this return leaves invoke.
                        return playerCreateLimitError(state, selection, currentQuality)
                    }
                val resumePaused = current.resumePaused
                if (resumePaused) {
                    // The player is paused right after it starts. The same flag is passed to
                    // Playing as keepPausedOnEnter.
                    machine.onPausePlayer(name, num)
                }
                val qualitiesUi = effectiveSource.qualityOptions.map { it.toUiModel() }
                val selectedIndex = effectiveSource.selectedQualityIndex
                // Unlike the getOrNull lookups above, direct indexing here throws if
                // selectedQualityIndex is outside the option list.
                val confidentQuality = qualitiesUi[selectedIndex].quality
                machine.settleStallPromptReturn(selection)
                val autoQuality = machine.autoQualityFor(effectiveSource)
                // Computed from the quality asked for and the quality that actually started,
                // before onPlaybackStarted is told about confidentQuality.
                val backOnDowngraded =
                    machine.qualityAutoDowngrade
                        .isBackOnDowngraded(currentQuality, confidentQuality)
                machine.qualityAutoDowngrade.onPlaybackStarted(confidentQuality)
                // A quality picked by a decode retry becomes the saved preference once it starts playing.
                val pendingDecodeRetry =
                    machine.decodeRetryPendingPreference
                        .value
                // The codes are compared case-insensitively. On a match, the pending preference is
                // cleared, and the quality is restored as the saved preference only when no stall
                // prompt return is pending.
                if (pendingDecodeRetry != null &&
                    confidentQuality.code.equals(pendingDecodeRetry, ignoreCase = true)
                ) {
                    machine.decodeRetryPendingPreference
                        .value = null
                    if (machine.stallPromptReturn.value == null) {
                        machine.restoreSavedQualityUnlessAuto(confidentQuality.toDomain())
                    }
                    PlaybackStateMachine.Logger.i { "Preparing: decode retry quality ${confidentQuality.code} started, saved as preference" }
                }
                // This is read once here and only decides whether an episode fallback is recorded
                // below.
                val channelSwitchApplied =
                    machine.qualityAutoDowngrade
                        .takeEnteredByLineSwitch()
                // Example: requested code A starts as code B. If backOnDowngraded, only a log line
                // is written. Otherwise a toast is shown unless auto quality is on, and
                // onEpisodeFallback(A, B) is recorded unless a line switch applied. Matching codes
                // with cause SwitchQuality show the unlock toasts instead.
                if (currentQuality != null && !confidentQuality.sameCodeAs(currentQuality)) {
                    if (backOnDowngraded) {
                        PlaybackStateMachine.Logger.i { "Preparing: ${currentQuality.code} before auto downgrade is not offered by $name, stays on ${confidentQuality.code} without toast record=${machine.qualityAutoDowngrade.current}" }
                    } else {
                        if (!autoQuality) {
                            machine.toaster.show("该清晰度本集不支持，已自动为你切换到" + confidentQuality.label)
                        }
                        if (!channelSwitchApplied) {
                            machine.qualityAutoDowngrade.onEpisodeFallback(currentQuality, confidentQuality)
                            PlaybackStateMachine.Logger.i { "Preparing: ${currentQuality.code} is not offered by $name, remembers it for later episodes record=${machine.qualityAutoDowngrade.current}" }
                        }
                    }
                } else if (current.cause == ResolveCause.SwitchQuality) {
                    // gated is true only when the requested quality was VIP-only; a null
                    // currentQuality gives false.
                    switchedAfterUnlockToasts(
                        newQuality = confidentQuality,
                        gated = currentQuality?.isVipOnly == true,
                        capability = decodeCapability(),
                    ).forEach(machine.toaster::show)
                }
                // The stale local cache notice is shown once per episode.
                if (effectiveSource.staleLocalCache) {
                    // getAndSet returns the previous key, so re-preparing the same episode shows
                    // no toast. With only one slot, switching to another episode and back shows
                    // the notice again.
                    val episodeKey = decodeRetryKey(selection)
                    if (machine.staleLocalCacheNotifiedEpisode.getAndSet(episodeKey) != episodeKey) {
                        machine.toaster.show("本集内容已更新，已改为在线播放；可在下载页删除该集后重新下载")
                    }
                }
                val srcFallback = effectiveSource.exchangeFallback
                if (srcFallback != null) {
                    // The exchange fallback reported by the source is forwarded to the machine
                    // whenever it is present.
                    machine.onQualityExchangeFallback(srcFallback)
                }
                val skippedTooHeavy = effectiveSource.skippedTooHeavyPreference
                if (skippedTooHeavy != null) {
                    // compareAndSet shows the toast only on the flag's false-to-true change, and
                    // nothing in this code sets the flag back.
                    if (machine.preferenceTooHeavyNotified.compareAndSet(false, true)) {
                        // The label prefers the display text of a matching offered option, matched
                        // case-insensitively by code, and otherwise falls back to the skipped
                        // quality's own label.
                        val skippedDisplay =
                            qualitiesUi
                                .firstOrNull { it.quality.code.equals(skippedTooHeavy.code, ignoreCase = true) }
                                ?.quality
                                ?.display
                                ?: skippedTooHeavy.label
                        machine.toaster.show(QualityFallbackText.preferenceTooHeavy(skippedDisplay, confidentQuality.display))
                    }
                }
                val skipLocal = current.skipLocal
                val allowServerPlaylist = current.allowServerPlaylist
                val finishedLoginRetry = current.loginRetryRequest
                if (finishedLoginRetry != null) {
                    // A successful start ends any pending login retry before the Playing state is
                    // published.
                    machine.onLoginRetryFinished(finishedLoginRetry)
                }
                state.override {
                    val resolution =
                        if (sameStable) {
                            // Resuming a preloaded player counts as a completed resolution. A
                            // fresh start asks continueWatchingResolutionForPlaying using the live
                            // state.
                            ContinueWatchingResolution.Completed
                        } else {
                            continueWatchingResolutionForPlaying(this, machine.videoId, selection, playable)
                        }
                    PlaybackState.Playing(
                        selection,
                        qualitiesUi,
                        selectedIndex,
                        playable,
                        startPositionMs,
                        resolution,
                        playbackSpeed,
                        aspectRatioMode,
                        keepPausedOnEnter = resumePaused,
                        sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
                        allowServerPlaylist = allowServerPlaylist,
                        skipLocal = skipLocal,
                        autoQuality = autoQuality,
                        autoQualityDecided = machine.autoQualityMode.value != null,
                        userQualityPickSeq = machine.userQualityPickCounter.value,
                        autoQualityCapRank = machine.autoQualityCapRank(),
                        autoQualityEnabled = machine.autoQualityEnabled(),
                    )
                }
            }

            is Either.Left -> {
                val error = handle.value
                // The resolve error is wrapped as a failure and, together with the context below,
                // goes to decidePlaybackRecovery.
                val failure = PlaybackFailure.Resolve(error)
                // The context combines the snapshot's ad-gate and checkpoint values with the
                // exchange's token-refresh flag and the machine's current detail and foreground
                // status.
                val context =
                    RecoveryContext(
                        current.adGateRetried,
                        current.sourceRecoveryCheckpointMs,
                        exchangeTokenRefreshed = preparedResult.exchangeTokenRefreshed,
                        detailRemoteConfirmed = machine.isDetailRemoteConfirmed(),
                        appForeground = machine.isAppForeground(),
                    )
                val lineContext = machine.resolveLineContext(selection, current.cause)
                // The line context for this selection and cause is merged into the context before
                // the decision is made, and the decision is logged right after.
                val r = decidePlaybackRecovery(failure, context.withResolveLineContext(lineContext))
                machine.logResolveLineRecovery(r, selection, error, "exchange")
                if (r is RecoveryDecision.Fail) {
                    // Diagnostics are reported only for a Fail decision, and only when the error
                    // maps to a diagnostic failure and the result carries a session id.
                    error
                        .toPlaybackDiagnosticFailureOrNull()
                        ?.let { diagnosticFailure ->
                            result.sessionId?.let { machine.onPlaybackDiagnosticFailure(it, diagnosticFailure) }
                        }
                }
                // The quality from the entry snapshot is carried into every non-error target
                // state.
                val ui = currentQuality
                when (r) {
                    RecoveryDecision.AdGateRetry -> {
                        // The exchange result's preparation is preferred when it is Remote;
                        // otherwise the snapshot's preparation is cast to Remote.
                        val remote =
                            preparedResult.preparation as? PreparedPlaySource.Remote
                                ?: current.preparation as PreparedPlaySource.Remote
                        val exchangeTokenRefreshed = preparedResult.exchangeTokenRefreshed
                        val lastGateSigPending = machine.lastGateSigPending.value
                        state.override {
                            PlaybackState.AdPending(
                                selection,
                                remote,
                                ui,
                                startWith,
                                playbackSpeed,
                                aspectRatioMode,
                                current.forceResolve,
                                current.skipLocal,
                                current.allowServerPlaylist,
                                true,
                                exchangeTokenRefreshed,
                                sourceRecoveryCheckpointMs,
                                current.loginRetryRequest,
                                current.cause,
                                resumePaused = current.resumePaused,
                                afterSkippedAdGate = current.adGateSkipped,
                                afterSigPendingGate = lastGateSigPending,
                            )
                        }
                    }

                    RecoveryDecision.LoginRequired -> {
                        // preRollWarm is optional, so an absent one skips the gate mark. The
                        // episode is marked gated for this video.
                        machine.preRollWarm?.markGated(machine.videoId, selection.episodeNum)
                        // Without a pending login retry, the login flow is told to start playback
                        // afterwards.
                        val retry = current.loginRetryRequest?.retry ?: PlaybackLoginRetry.StartPlayback
                        machine.onLoginRequired(retry)
                        state.override {
                            PlaybackState.AwaitingLogin(
                                selection,
                                ui,
                                startWith,
                                playbackSpeed,
                                aspectRatioMode,
                                current.forceResolve,
                                current.skipLocal,
                                current.allowServerPlaylist,
                                sourceRecoveryCheckpointMs,
                                current.loginRetryRequest,
                                retry,
                                current.cause,
                            )
                        }
                    }

                    is RecoveryDecision.Fail -> {
                        // Only ad-required and VIP-required failures mark the episode as gated;
                        // other failures skip the mark.
                        if (r is RecoveryDecision.Fail.AdRequired || r is RecoveryDecision.Fail.VipRequired) {
                            machine.preRollWarm?.markGated(machine.videoId, selection.episodeNum)
                        }
                        val retryLogin = current.loginRetryRequest
                        if (retryLogin != null) {
                            machine.onLoginRetryFinished(retryLogin)
                        }
                        // Any pending login retry is already finished before the error state is
                        // built from the decision and the live state.
                        state.override { toErrorState(r, this) }
                    }

                    is RecoveryDecision.ResolveRetry -> {
                        // The visit noted for this selection is stored before the state moves to
                        // the delayed access retry.
                        machine.resolveRetriedVisit.value =
                            machine.noteResolveVisit(selection)
                        val canSkipAdGateRecovery = machine.canRecoverySkipAdGate(selection)
                        state.override {
                            // The retry starts at attempt 1 with the delay chosen by the recovery
                            // decision, and keeps the history lookup and pause settings from the
                            // snapshot.
                            PlaybackState.AccessPending(
                                selection,
                                ui,
                                startWith,
                                playbackSpeed,
                                aspectRatioMode,
                                true,
                                current.skipLocal,
                                current.allowServerPlaylist,
                                current.adGateRetried,
                                sourceRecoveryCheckpointMs,
                                cause = current.cause,
                                historyLookupSelection = current.historyLookupSelection,
                                lookupHistoryOnRetry = current.lookupHistoryOnRetry,
                                resumePaused = current.resumePaused,
                                retryDelayMs = r.delayMs,
                                recoverySkipAdGate = canSkipAdGateRecovery,
                                resolveAttempt = 1,
                            )
                        }
                    }

                    // Like ResolveRetry, but with no delay, no stored resolve visit and
                    // awaitForeground set, so the access retry waits for the app to return to the
                    // foreground.
                    RecoveryDecision.HoldUntilForeground -> {
                        val canSkipAdGateRecovery = machine.canRecoverySkipAdGate(selection)
                        state.override {
                            PlaybackState.AccessPending(
                                selection,
                                ui,
                                startWith,
                                playbackSpeed,
                                aspectRatioMode,
                                true,
                                current.skipLocal,
                                current.allowServerPlaylist,
                                current.adGateRetried,
                                sourceRecoveryCheckpointMs,
                                cause = current.cause,
                                historyLookupSelection = current.historyLookupSelection,
                                lookupHistoryOnRetry = current.lookupHistoryOnRetry,
                                resumePaused = current.resumePaused,
                                recoverySkipAdGate = canSkipAdGateRecovery,
                                resolveAttempt = 1,
                                awaitForeground = true,
                            )
                        }
                    }

                    // Decisions meant for an active player do not apply to a failed exchange.
                    RecoveryDecision.RefreshExchangeToken,
                    RecoveryDecision.ReResolve,
                    is RecoveryDecision.DowngradeQuality,
                    is RecoveryDecision.RetryOtherQuality,
                    RecoveryDecision.SoftwareDecodeRetry,
                    is RecoveryDecision.SkipBadSegment,
                    is RecoveryDecision.SlowStartDowngrade,
                    RecoveryDecision.SlowStartReResolve,
                    is RecoveryDecision.ReclaimDecoderRetry,
                    is RecoveryDecision.HoldForNetwork,
                    -> {
                        // These decisions leave the state unchanged, but a pending login retry is
                        // still marked finished.
                        val retryLogin = current.loginRetryRequest
                        if (retryLogin != null) {
                            machine.onLoginRetryFinished(retryLogin)
                        }
                        state.noChange()
                    }
                }
            }
        }
    }
}
