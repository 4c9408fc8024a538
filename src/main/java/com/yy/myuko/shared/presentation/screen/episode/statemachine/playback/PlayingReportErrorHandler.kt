/*
 * Decides how a Playing state reacts to a reported player error and returns either no change or a
 * replacement state. Errors tied to an earlier quality request are only logged or recorded.
 * Decode-capability errors that arrive after a first frame only arm a watch. Every other error
 * becomes a failure value and a recovery context, which the recovery policy turns into a decision;
 * auto-quality switch guards may replace it with a revert or a plain failure. Before branching on
 * the final decision, the handler updates ledgers, sets and flags held by the
 * PlaybackStateMachine. Each branch then returns no change, or stops the player and overrides the
 * state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.feature.videoplayer.player.isOnline
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain

import kotlinx.atomicfu.update
import kotlinx.coroutines.flow.update

/**
 * Handles the Playing state on ReportPlaybackError.
 */
internal class PlayingReportErrorHandler(private val machine: PlaybackStateMachine) {
    /**
     * All playback details are read from state.snapshot, and every side effect on the machine
     * happens during this call, even when the result is noChange.
     */
    suspend fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        e: PlaybackAction.ReportPlaybackError,
    ): ChangedState<PlaybackState> {
        // A non-null failedQualityLabel ties the error to a specific quality request, so it never
        // drives recovery of the current playback. The method returns noChange whether or not an
        // owner is found.
        e.failedQualityLabel?.let { label ->
            val owner = machine.staleErrorOwnerOrNull(state.snapshot, label)
            if (owner != null) {
                // The error is recorded against that owner rather than handled here.
                machine.recordStaleOwnerError(state.snapshot, owner, e)
            } else {
                // No owner matched, so the error is only logged with the loaded quality code for
                // comparison.
                PlaybackStateMachine.Logger.i {
                    "event=stale_request_error_ignored label=$label " +
                        "loaded=${state.snapshot.loadedQuality?.code}"
                }
            }
            return state.noChange()
        }
        // A decode-capability error after the first frame was rendered is only watched, not acted on.
        if (e.kind == PlayerErrorKind.Decode &&
            e.decodeCapabilityExceeded &&
            e.renderedBeforeFailure &&
            state.snapshot.currentPlayable.isOnline
        ) {
            // The snapshot is captured once, so the watch check and any new watch refer to the
            // same playback.
            val playingNow = state.snapshot
            // A null watch counts as not watching, because `?.isFor` yields null and null is not
            // true.
            val alreadyWatching = machine.decodeFalseAlarmWatch.value
                ?.isFor(playingNow) == true
            // A repeated report while a watch for this playback is armed is swallowed, so the
            // existing baseline is not reset.
            if (alreadyWatching) {
                PlaybackStateMachine.Logger.i {
                    "event=decode_capability_after_first_frame_watching " +
                        "quality=${playingNow.loadedQuality?.code}"
                }
                return state.noChange()
            }
            // The probe takes the episode name and number and may return null.
            val probe = machine.probeDecodeFalseAlarm(
                playingNow.selection.episodeName,
                playingNow.selection.episodeNum,
            )
            // The probe position is preferred. Example: probe null and resumePositionMs 42000 give
            // a baseline of 42000.
            val baselineMs = probe?.positionMs ?: e.resumePositionMs
            // The watchMs value in this line is only log text; no timer is started in this method.
            PlaybackStateMachine.Logger.w {
                "event=decode_capability_after_first_frame_watch " +
                    "quality=${playingNow.loadedQuality?.code} " +
                    "gen=${playingNow.playbackGeneration} " +
                    "baselineMs=$baselineMs " +
                    "watchMs=3000"
            }
            // Assigning replaces any earlier watch. The state stays unchanged, so playback
            // continues while it is watched.
            machine.decodeFalseAlarmWatch.value = DecodeFalseAlarmWatch(
                playingNow.selection,
                playingNow.playbackGeneration,
                baselineMs,
            )
            return state.noChange()
        }
        // From here on, the error counts as a failure of the current playback.
        val failedAt = state.snapshot
        // Derives the restart position from the reported position, the startup-timeout flag and
        // the current wall clock. This is the position every restart and error state below uses.
        val resumeAtMs = interruptedResumePositionMs(
            failedAt,
            e.resumePositionMs,
            e.startupTimeoutBeforeFirstFrame,
            machine.wallClockMs(),
        )
        // An online playable gets a RemotePlayer failure carrying every error flag. Anything else
        // becomes a LocalPlayer failure that keeps only the message.
        val failure = if (failedAt.currentPlayable.isOnline) {
            // The failed quality is marked for the episode and for the series before the recovery
            // decision below is computed.
            if (e.kind == PlayerErrorKind.Decode && e.decodeCapabilityExceeded) {
                // The loaded quality is preferred; before anything has loaded, the selected
                // quality's code is used.
                val code = (failedAt.loadedQuality ?: failedAt.selectedQuality.quality).code
                val episodeKey = decodeRetryKey(failedAt.selection)
                // update retries the lambda until its compare-and-set succeeds, so the lambda may
                // run more than once and must stay free of side effects.
                machine.decodeRetryLedger.update { ledger ->
                    ledger.forEpisode(episodeKey).withFailed(code)
                }
                machine.recordSeriesDecodeFailure(failedAt, code)
                // The failed quality can no longer be the pending retry preference.
                if (machine.decodeRetryPendingPreference.value.equals(code, true)) {
                    machine.decodeRetryPendingPreference.value = null
                }
                // The log includes the from quality so that a difference between the selected and
                // the failed quality is visible.
                PlaybackStateMachine.Logger.w {
                    "event=decode_capability_failed quality=$code " +
                        "from=${failedAt.selectedQuality.quality.code} " +
                        "ledger=${machine.decodeRetryLedger.value} " +
                        "seriesFailed=${machine.decodeCapabilityFailures}"
                }
            }
            // The arguments are positional and must stay in the order the RemotePlayer constructor
            // declares.
            PlaybackFailure.RemotePlayer(
                e.kind,
                e.message,
                e.decoderReclaimDelayMs,
                e.decodeCapabilityExceeded,
                e.startupTimeoutBeforeFirstFrame,
                e.slowBlockRepeat,
                e.renderedBeforeFailure,
                e.httpStatusCode,
                e.mediaLibMissing,
                e.tailLost,
                e.sourceFailing,
                e.bufferTimeoutAfterFirstFrame,
                e.manifestInvalid,
                e.stallRecoveryExhausted,
            )
        } else {
            PlaybackFailure.LocalPlayer(e.message)
        }
        // A rejected remote source counts as settled unless it is worth renewing at this position.
        val sourceRejected = machine.liveSourceRejectedAfterRenew(failedAt) ||
            (
                failedAt.currentPlayable is Playable.Remote &&
                    e.httpStatusCode in PLAYBACK_SOURCE_REJECTION_STATUS_CODES &&
                    !shouldRenewRejectedSource(
                        machine.liveRecoveryCheckpoint(failedAt.sourceRecoveryCheckpointMs),
                        e.resumePositionMs.coerceAtLeast(0L),
                    )
                )
        // recoveryContext is a var because it is refined step by step below; each step replaces it
        // with a copy.
        var recoveryContext = machine.recoveryContextOf(
            failedAt,
            e.resumePositionMs.coerceAtLeast(0L),
            sourceRejected,
        )
        // The network is probed only when connectivity could be the cause: a startup timeout
        // before the first frame, a failing source, or an IO or tail-loss error after rendering
        // began.
        val needsNetworkProbe = e.startupTimeoutBeforeFirstFrame ||
            e.sourceFailing ||
            (e.renderedBeforeFailure && (e.kind == PlayerErrorKind.Io || e.tailLost))
        if (needsNetworkProbe) {
            // Without a probe, networkOnline keeps the value recoveryContextOf gave it.
            recoveryContext = recoveryContext.copy(networkOnline = machine.isNetworkOnline())
        }
        // The reported media duration always overwrites the context's value.
        recoveryContext = recoveryContext.copy(mediaDurationMs = e.mediaDurationMs)
        // The veto step runs before noteSoftwareDecodeStartFailed, so the note receives the
        // already-adjusted context.
        recoveryContext = machine.withSoftwareDecodeBufferVeto(
            recoveryContext,
            e.kind,
            e.message,
            decodeRetryKey(failedAt.selection),
            e.renderedBeforeFailure,
        )
        machine.noteSoftwareDecodeStartFailed(
            decodeRetryKey(failedAt.selection),
            e.kind,
            e.renderedBeforeFailure,
            recoveryContext,
        )
        // The policy returns the decision together with its source. The source is checked later to
        // tell a low-tier decode re-resolve apart from other re-resolves.
        val sourced = decidePlaybackRecoverySourced(failure, recoveryContext)
        val decided = sourced.decision
        val qualitySwitchApplying = failedAt.qualitySwitchApplying
        // A soft switch counts only for a system-initiated quality switch that is still applying;
        // a user-initiated switch leaves softSwitch null.
        val softSwitch = qualitySwitchApplying?.softSwitch
            ?.takeIf { qualitySwitchApplying.request.isSystemInitiated }
        // The guard may be null. Only a Landed guard leads to the usability check of its previous
        // playable and URL expiry; any other guard gives false.
        val guard = machine.autoQualityErrorGuardFor(failedAt)
        val landedRevertUsable = (guard as? AutoQualityErrorGuard.Landed)?.let { landed ->
            machine.isAutoRevertPlayableUsable(landed.previousPlayable, landed.previousUrlExpiresAtEpochMs)
        } ?: false
        // Combines the policy decision with the switch situation: whether a soft switch exists,
        // whether a switch is applying, the guard, and revert usability.
        val action = decideAutoQualityErrorAction(
            decided,
            softSwitch != null,
            qualitySwitchApplying != null,
            guard,
            landedRevertUsable,
        )
        // Logs only when the switch situation changes the outcome.
        if (action != AutoQualityErrorAction.None) {
            PlaybackStateMachine.Logger.w {
                "event=auto_quality_error action=$action " +
                    "decision=${decided::class.simpleName} " +
                    "kind=${e.kind} " +
                    "episode=${decodeRetryKey(failedAt.selection)} " +
                    "playing=${failedAt.selectedQuality.quality.code} " +
                    "guard=${guard?.let { it::class.simpleName }}"
            }
        }
        // Both revert actions return at once and skip all later bookkeeping. FailWithoutResolve
        // and None fall through.
        when (action) {
            // The `!!` assertions throw if either value is null, so this action may only be chosen
            // when both the applying switch and its soft switch exist.
            AutoQualityErrorAction.RevertInFlight ->
                return machine.revertAutoSwitchInFlight(
                    state,
                    qualitySwitchApplying!!,
                    softSwitch!!,
                    resumeAtMs,
                )
            // The cast throws unless the guard is Landed, so this action requires a Landed guard.
            AutoQualityErrorAction.RevertLanded ->
                return machine.revertLandedAutoSwitch(
                    state,
                    guard as AutoQualityErrorGuard.Landed,
                    resumeAtMs,
                )
            AutoQualityErrorAction.FailWithoutResolve, AutoQualityErrorAction.None -> Unit
        }
        // Evaluated only when the action is not FailWithoutResolve and the decision re-exchanges.
        // The check then uses the failed state's auto-reopen data, the clock and the clamped
        // position.
        val reopenBlocksExchange = action != AutoQualityErrorAction.FailWithoutResolve &&
            reExchanges(decided) &&
            autoReopenBlocksExchange(
                failedAt,
                machine.wallClockMs(),
                e.resumePositionMs.coerceAtLeast(0L),
            )
        // Kept for the auto-reopen eligibility check in the Fail branch.
        val reclaimBlocked = reopenBlocksExchange && decided is RecoveryDecision.ReclaimDecoderRetry
        // FailWithoutResolve is checked first. Both it and a blocked reopen turn the decision into
        // a playback failure with the reported message; otherwise the policy decision stands.
        val decision: RecoveryDecision = when {
            action == AutoQualityErrorAction.FailWithoutResolve -> RecoveryDecision.Fail.Playback(e.message)
            reopenBlocksExchange -> {
                PlaybackStateMachine.Logger.w {
                    "event=auto_reopen_recovery_blocked decision=${decided::class.simpleName} " +
                        "kind=${e.kind} " +
                        "rendered=${failedAt.autoReopenRendered} " +
                        "renderedAt=${failedAt.autoReopenRenderedAtMs} " +
                        "from=${failedAt.autoReopenFromPositionMs} " +
                        "errorPos=${e.resumePositionMs}"
                }
                RecoveryDecision.Fail.Playback(e.message)
            }
            else -> decided
        }
        PlaybackStateMachine.Logger.i {
            "Playing.ReportPlaybackError kind=${e.kind} decision=${decision::class.simpleName}"
        }
        // Runs only when a quality was saved before a switch. An out-of-range saved index yields
        // an empty previous label.
        failedAt.qualityBeforeSwitch?.let { beforeSwitch ->
            logPreloadCacheKept(
                "full_restart_failed",
                failedAt.selectedQuality.quality.label,
                beforeSwitch.qualityOptions.getOrNull(beforeSwitch.selectedQualityIndex)?.quality?.label.orEmpty(),
            )
        }
        // Matches only when the failure message equals this exact literal; any other text skips
        // both log lines.
        if (decision is RecoveryDecision.Fail.Playback && decision.message == "加载超时，点击重试") {
            val episodeKey = decodeRetryKey(failedAt.selection)
            // The step check reads the ledger before the cap step is marked further down, so it
            // reflects the state before this report.
            if (!machine.slowStartStepLedger.startupCapStepTaken(episodeKey) &&
                !isPlainStartupSlowStart(failure, recoveryContext)
            ) {
                PlaybackStateMachine.Logger.w {
                    "event=uhd_slow_start_fail episode=$episodeKey " +
                        "line=${failedAt.selection.playerCode} " +
                        "quality=${failedAt.selectedQuality.quality.code} " +
                        "step=${machine.slowStartStepLedger.stepOf(episodeKey)?.wire ?: "none"} " +
                        "code=ZQ_1001"
                }
            } else {
                PlaybackStateMachine.Logger.w {
                    "event=startup_slow_start_fail episode=$episodeKey " +
                        "line=${failedAt.selection.playerCode} " +
                        "quality=${failedAt.selectedQuality.quality.code} " +
                        "step=${machine.slowStartStepLedger.stepOf(episodeKey)?.wire ?: "none"} " +
                        "code=ZQ_1001 elapsed_ms=${machine.startupElapsedMs(episodeKey)}"
                }
            }
        }
        // A source rejection that this decision settles is claimed once per sourceRejectedKey. A
        // later report for the same playback finds the claim taken and leaves the state unchanged.
        if (sourceRejected && settlesSourceRejection(decision)) {
            if (!machine.claimSourceRejectedDecision(machine.sourceRejectedKey(failedAt))) {
                PlaybackStateMachine.Logger.i {
                    "Playing.ReportPlaybackError: source-rejected already decided for this playback, ignored"
                }
                return state.noChange()
            }
        }
        // Comes after the duplicate check above, so a repeated rejection report does not restore
        // the saved quality a second time.
        failedAt.qualitySwitchApplying?.let { applying ->
            machine.restoreSavedQualityUnlessAuto(
                failedAt.selectedQuality.quality.toDomain(),
                applying.request,
            )
        }
        val episodeKey = decodeRetryKey(failedAt.selection)
        // Computed once and reused for the cap-step flag, the cap-hit log and the ledger mark.
        val plainStartupSlowStart = isPlainStartupSlowStart(failure, recoveryContext)
        // True only when a plain startup slow start produced the SlowStartReResolve decision.
        val startupCapStep = plainStartupSlowStart && decision == RecoveryDecision.SlowStartReResolve
        // Logged while a startup is in progress, that is, after a startup timeout or while a
        // deadline is tracked. An empty player catalog is shown as -1.
        if (e.startupTimeoutBeforeFirstFrame || machine.startupDeadlineOf(episodeKey) != null) {
            PlaybackStateMachine.Logger.i {
                "event=startup_recovery decision=${startupRecoveryWire(decision)} " +
                    "line=${failedAt.selection.playerCode} " +
                    "lines=${machine.uiCatalog.players.size.takeIf { it > 0 } ?: -1} " +
                    "next=${recoveryContext.nextLineCode ?: "none"} " +
                    "elapsed_ms=${machine.startupElapsedMs(episodeKey)}"
            }
        }
        if (plainStartupSlowStart && recoveryContext.startupCapReached && decision is RecoveryDecision.Fail) {
            PlaybackStateMachine.Logger.w {
                "event=startup_total_cap_hit trigger=policy episode=$episodeKey " +
                    "elapsed_ms=${machine.startupElapsedMs(episodeKey)}"
            }
        }
        // Marked after the log lines above read startupCapStepTaken.
        if (startupCapStep) {
            machine.slowStartStepLedger.markStartupCapStep(episodeKey)
        }
        // Logs only; mid-play IO failures are reported differently for a downgrade and for a
        // same-line re-resolve.
        if (isMidPlayIoFailure(failure, recoveryContext)) {
            if (decision is RecoveryDecision.DowngradeQuality) {
                PlaybackStateMachine.Logger.w {
                    "event=midplay_downgrade line=${failedAt.selection.playerCode} " +
                        "from=${failedAt.selectedQuality.quality.code} " +
                        "to=${decision.quality.code} " +
                        "pos_ms=$resumeAtMs reason=io network=${decision.network} " +
                        "next=${recoveryContext.nextLineCode ?: "none"} " +
                        "lineSwitched=${recoveryContext.codecLineSwitched}"
                }
            } else if (decision == RecoveryDecision.ReResolve) {
                PlaybackStateMachine.Logger.w {
                    "event=midplay_reresolve_same_line line=${failedAt.selection.playerCode} " +
                        "pos_ms=$resumeAtMs reason=io " +
                        "next=${recoveryContext.nextLineCode ?: "none"} " +
                        "lineSwitched=${recoveryContext.codecLineSwitched}"
                }
            }
        }
        // Every Fail decision ends the startup window before branching, so the Fail branch runs
        // with the window already closed.
        if (decision is RecoveryDecision.Fail) {
            machine.endStartupWindow(episodeKey)
        }
        // Each branch either returns noChange, leaving the state as it is, or stops or restarts
        // the player and returns an overriding state.
        when (decision) {
            RecoveryDecision.ReResolve, RecoveryDecision.SlowStartReResolve -> {
                // Both kinds of re-resolve add the episode key to the re-resolved set.
                machine.reResolvedEpisodes.update { it + decodeRetryKey(failedAt.selection) }
                // Only a ReResolve whose decision came from the low-tier decode source is also
                // added to the low-tier set.
                if (decision == RecoveryDecision.ReResolve &&
                    sourced.source == RecoveryDecisionSource.LOW_TIER_DECODE_RERESOLVE
                ) {
                    machine.lowTierDecodeReResolvedEpisodes.update { it + decodeRetryKey(failedAt.selection) }
                    PlaybackStateMachine.Logger.w {
                        "event=low_tier_decode_reresolve episode=${decodeRetryKey(failedAt.selection)} " +
                            "line=${failedAt.selection.playerCode} " +
                            "quality=${failedAt.loadedQuality?.code} " +
                            "source=${sourced.source} " +
                            "capExceeded=${e.decodeCapabilityExceeded} " +
                            "position=${e.resumePositionMs} cause=Retry"
                    }
                }
                // The claim is evaluated last, so it is taken only when the decision and the
                // expired-rejection check both hold, and the log line is written only when the
                // claim succeeds.
                if (decision == RecoveryDecision.ReResolve &&
                    expiredRejectionReResolve(failure, recoveryContext) &&
                    machine.claimExpiredRejectionReResolve(decodeRetryKey(failedAt.selection))
                ) {
                    PlaybackStateMachine.Logger.w {
                        "event=expired_rejection_reresolve via=player_error " +
                            "episode=${decodeRetryKey(failedAt.selection)} " +
                            "status=${e.httpStatusCode} " +
                            "position=${e.resumePositionMs} " +
                            "checkpoint=${recoveryContext.sourceRecoveryCheckpointMs} " +
                            "地址过期被拒 ⇒ 重新取址一次"
                    }
                }
                if (decision == RecoveryDecision.SlowStartReResolve) {
                    // Records the new-host step and arms a fresh attempt for this episode before
                    // the toast is shown.
                    machine.slowStartStepLedger.record(
                        decodeRetryKey(failedAt.selection),
                        SlowStartStep.ReResolveNewHost,
                    )
                    machine.slowStartStepLedger.armAttempt(decodeRetryKey(failedAt.selection))
                    // The cap-step flag only selects which of the two log lines is written.
                    if (startupCapStep) {
                        PlaybackStateMachine.Logger.w {
                            "event=startup_slow_start_reresolve episode=${decodeRetryKey(failedAt.selection)} " +
                                "line=${failedAt.selection.playerCode} " +
                                "quality=${failedAt.selectedQuality.quality.code} " +
                                "code=ZQ_1001 elapsed_ms=${machine.startupElapsedMs(decodeRetryKey(failedAt.selection))}"
                        }
                    } else {
                        PlaybackStateMachine.Logger.w {
                            "event=uhd_slow_start_reresolve episode=${decodeRetryKey(failedAt.selection)} " +
                                "line=${failedAt.selection.playerCode} " +
                                "quality=${failedAt.selectedQuality.quality.code} " +
                                "code=ZQ_1001"
                        }
                    }
                    machine.toaster.show("当前线路较慢，正在为你重试")
                }
                // The player is stopped before the replacement state is built.
                machine.onStopPlayer(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                val selection = failedAt.selection
                val quality = failedAt.selectedQuality.quality
                val playbackSpeed = failedAt.playbackSpeed
                val aspectRatioMode = failedAt.aspectRatioMode
                // Server playlists stay allowed only if they already were and the stream was not
                // parsed server side. Example: allowed with parseMode ServerSide gives false.
                val allowServerPlaylist = failedAt.allowServerPlaylist &&
                    failedAt.parseMode != ResolvedParseMode.ServerSide
                val skipLocal = failedAt.skipLocal
                val canSkipAdGate = machine.canRecoverySkipAdGate(selection)
                // Only an online playable keeps its network hold, with a fresh deadline.
                val hold = e.networkHold
                    ?.takeIf { failedAt.currentPlayable.isOnline }
                    ?.copy(deadlineMs = machine.wallClockMs() + 25000L)
                // The network hold is set just above. Example: a wall clock of 1000000 gives a
                // hold deadline of 1025000. Offline playables carry no hold.
                return state.override {
                    reResolveAccessPending(
                        selection, quality, resumeAtMs, playbackSpeed, aspectRatioMode,
                        skipLocal, allowServerPlaylist, machine, canSkipAdGate, hold, this,
                    )
                }
            }
            is RecoveryDecision.ResolveRetry, is RecoveryDecision.HoldForNetwork -> return state.noChange()
            // No state change; a HoldUntilForeground decision leaves the Playing state as it is.
            RecoveryDecision.HoldUntilForeground -> return state.noChange()
            is RecoveryDecision.ReclaimDecoderRetry -> {
                // This branch does not call onStopPlayer before overriding the state, unlike the
                // re-resolve and downgrade branches.
                val canSkipAdGate = machine.canRecoverySkipAdGate(failedAt.selection)
                return state.override {
                    reclaimDecoderAccessPending(resumeAtMs, decision, canSkipAdGate, this)
                }
            }
            is RecoveryDecision.DowngradeQuality -> {
                machine.onStopPlayer(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                val selection = failedAt.selection
                val target = decision.quality
                val playbackSpeed = failedAt.playbackSpeed
                val aspectRatioMode = failedAt.aspectRatioMode
                val allowServerPlaylist = failedAt.allowServerPlaylist &&
                    failedAt.parseMode != ResolvedParseMode.ServerSide
                val skipLocal = failedAt.skipLocal
                val loadedQuality = failedAt.loadedQuality
                val selectedQuality = failedAt.selectedQuality.quality
                // An unsupported-UHD hint takes priority; its third argument is the selected
                // quality only while a switch is applying. Without a hint, the toast depends on
                // whether the downgrade is driven by the network.
                val toast = uhdUnsupportedKeptHint(
                    loadedQuality,
                    target,
                    if (failedAt.qualitySwitchApplying == null) null else selectedQuality,
                ) ?: if (decision.network) {
                    QualityFallbackText.networkDowngraded(target.display)
                } else {
                    QualityFallbackText.autoDowngraded(target.display)
                }
                // A network downgrade also adds the episode to the mid-play IO set. Both paths
                // report the from and target qualities to qualityAutoDowngrade.
                if (decision.network) {
                    machine.midPlayIoDowngradedEpisodes.update { it + decodeRetryKey(selection) }
                    machine.qualityAutoDowngrade.onNetworkDowngrade(failedAt.selectedQuality.quality, target)
                } else {
                    machine.qualityAutoDowngrade.onAutoDowngrade(failedAt.selectedQuality.quality, target)
                }
                PlaybackStateMachine.Logger.i {
                    "Playing.DowngradeQuality ${failedAt.selectedQuality.quality.code} -> ${target.code} " +
                        "toast=$toast record=${machine.qualityAutoDowngrade.current}"
                }
                machine.toaster.show(toast)
                val canSkipAdGate = machine.canRecoverySkipAdGate(selection)
                return state.override {
                    downgradeQualityAccessPending(
                        selection, target, resumeAtMs, playbackSpeed, aspectRatioMode,
                        skipLocal, allowServerPlaylist, machine, canSkipAdGate, this,
                    )
                }
            }
            is RecoveryDecision.SlowStartDowngrade -> {
                machine.onStopPlayer(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                val selection = failedAt.selection
                val from = failedAt.selectedQuality.quality
                val target = decision.quality
                val playbackSpeed = failedAt.playbackSpeed
                val aspectRatioMode = failedAt.aspectRatioMode
                val allowServerPlaylist = failedAt.allowServerPlaylist &&
                    failedAt.parseMode != ResolvedParseMode.ServerSide
                val skipLocal = failedAt.skipLocal
                // This toast ignores any unsupported-UHD hint and always uses the slow-start text.
                val toast = QualityFallbackText.uhdSlowStart(target.display)
                machine.slowStartDowngradedEpisodes.update { it + decodeRetryKey(selection) }
                // Arms a new attempt and clears any pending revert restart for this episode.
                machine.slowStartStepLedger.armAttempt(decodeRetryKey(selection))
                machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(selection))
                // Stores the from and target pair, replacing any earlier pair.
                machine.slowStartReturnQuality.value = from to target
                PlaybackStateMachine.Logger.w {
                    "event=uhd_slow_start_downgrade from=${from.code} to=${target.code} " +
                        "code=ZQ_1001 episode=${decodeRetryKey(selection)} toast=$toast"
                }
                machine.toaster.show(toast)
                val canSkipAdGate = machine.canRecoverySkipAdGate(selection)
                return state.override {
                    slowStartDowngradeAccessPending(
                        selection, target, resumeAtMs, playbackSpeed, aspectRatioMode,
                        skipLocal, allowServerPlaylist, machine, canSkipAdGate, this,
                    )
                }
            }
            is RecoveryDecision.SkipBadSegment -> {
                val selection = failedAt.selection
                val skipKey = decodeRetryKey(selection)
                // `to` binds looser than `+`, so the error position is appended to the episode's
                // list, and a first skip starts from an empty list. Example: [30000] with
                // errorAtMs 61000 gives [30000, 61000].
                machine.badSegmentSkips.update { skips ->
                    skips + (skipKey to (skips[skipKey] ?: emptyList()) + decision.errorAtMs)
                }
                PlaybackStateMachine.Logger.w {
                    "event=bad_segment_skip episode=$skipKey " +
                        "line=${selection.playerCode} " +
                        "quality=${failedAt.loadedQuality?.code} " +
                        "kind=${e.kind} at=${decision.errorAtMs} " +
                        "resumeAt=${decision.resumeAtMs} dur=${e.mediaDurationMs}"
                }
                // The source-rejected claim is cleared and a startup speed hold is armed before
                // the same playable restarts.
                machine.onStopPlayer(selection.episodeName, selection.episodeNum)
                machine.forgetSourceRejectedDecision()
                machine.onStartupSpeedHoldOnce(selection.episodeName, selection.episodeNum)
                // Returns the new generation, which the follow-up state records.
                val generation = machine.playWithKnownStart(
                    selection,
                    failedAt.currentPlayable,
                    decision.resumeAtMs,
                )
                // Seeks to the skip target, not to the position where the error occurred.
                machine.onSkipTo(decision.resumeAtMs)
                return state.override { afterBadSegmentSkip(generation, this) }
            }
            RecoveryDecision.SoftwareDecodeRetry -> {
                val selection = failedAt.selection
                val retryKey = decodeRetryKey(selection)
                machine.softwareDecodeRetriedEpisodes.update { it + retryKey }
                machine.slowStartStepLedger.armAttempt(retryKey)
                // A failing height query falls back to 0 here, while the log line below shows null
                // instead.
                val maxHeight = runCatching { machine.softwareDecodeMaxHeight() }.getOrDefault(0)
                // overCap holds only when the loaded quality exceeds the cap and every quality
                // does too.
                val overCap = !machine.isWithinSoftwareCap(failedAt.loadedQuality, maxHeight) &&
                    machine.allQualitiesOverSoftwareCap(failedAt, maxHeight)
                PlaybackStateMachine.Logger.w {
                    softDecodeRetryLogLine(
                        retryKey,
                        selection.playerCode,
                        failedAt.loadedQuality?.code.orEmpty(),
                        e.kind.toString(),
                        resumeAtMs,
                        runCatching { machine.softwareDecodeBufferAheadMs() }.getOrNull(),
                        runCatching { machine.softwareDecodeMaxHeight() }.getOrNull(),
                        overCap,
                        e.message,
                    )
                }
                if (overCap) {
                    machine.onSoftwareDecodeOverCapOnce(selection.episodeName, selection.episodeNum)
                }
                // The prewarm and frame hold come before the stop; the forced software decode and
                // the speed hold come after it, ahead of the restart.
                machine.onPrewarmSoftwareDecode(selection.episodeName, selection.episodeNum, resumeAtMs)
                machine.onHoldFrameForReopen(selection.episodeName, selection.episodeNum)
                machine.onStopPlayer(selection.episodeName, selection.episodeNum)
                machine.forgetSourceRejectedDecision()
                machine.onForceSoftwareDecodeOnce(selection.episodeName, selection.episodeNum)
                machine.onStartupSpeedHoldOnce(selection.episodeName, selection.episodeNum)
                // The trailing true is the one difference from the bad-segment restart call.
                val generation = machine.playWithKnownStart(
                    selection,
                    failedAt.currentPlayable,
                    resumeAtMs,
                    true,
                )
                PlaybackStateMachine.Logger.i {
                    "event=startup_speed_hold_arm reason=soft_decode episode=${decodeRetryKey(selection)} " +
                        "kind=${e.kind} resumeAt=$resumeAtMs overCap=$overCap gen=$generation"
                }
                // A zero position needs no seek.
                if (resumeAtMs > 0L) {
                    machine.onSkipTo(resumeAtMs)
                }
                return state.override { afterSoftwareDecodeRetry(generation, this) }
            }
            is RecoveryDecision.RetryOtherQuality -> {
                machine.onStopPlayer(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                val selection = failedAt.selection
                val from = failedAt.selectedQuality.quality
                val target = decision.quality
                val playbackSpeed = failedAt.playbackSpeed
                val aspectRatioMode = failedAt.aspectRatioMode
                val allowServerPlaylist = failedAt.allowServerPlaylist &&
                    failedAt.parseMode != ResolvedParseMode.ServerSide
                val skipLocal = failedAt.skipLocal
                val toast = uhdUnsupportedKeptHint(
                    failedAt.loadedQuality,
                    target,
                    if (failedAt.qualitySwitchApplying != null) from else null,
                ) ?: decodeRetryHint(failedAt.loadedQuality, target)
                // The target becomes the pending preference; the decode-capability path above
                // clears it if that same quality later fails.
                machine.decodeRetryPendingPreference.value = target.code
                // The ledger records an automatic retry for this episode alongside earlier failed
                // codes.
                machine.decodeRetryLedger.update { ledger ->
                    ledger.forEpisode(decodeRetryKey(selection)).withAutoRetry()
                }
                machine.slowStartStepLedger.armAttempt(decodeRetryKey(selection))
                PlaybackStateMachine.Logger.i {
                    "Playing.RetryOtherQuality ${from.code} -> ${target.code} " +
                        "toast=$toast ledger=${machine.decodeRetryLedger.value}"
                }
                machine.toaster.show(toast)
                val canSkipAdGate = machine.canRecoverySkipAdGate(selection)
                return state.override {
                    retryOtherQualityAccessPending(
                        selection, target, resumeAtMs, playbackSpeed, aspectRatioMode,
                        skipLocal, allowServerPlaylist, machine, canSkipAdGate, this,
                    )
                }
            }
            is RecoveryDecision.Fail -> {
                // Any pending revert restart is cleared for every Fail decision.
                machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(failedAt.selection))
                // The network is probed only for Unknown errors. Otherwise networkOnline stays
                // null, which the eligibility check below treats as not online.
                val networkOnline: Boolean? = if (e.kind == PlayerErrorKind.Unknown) {
                    machine.isNetworkOnline()
                } else {
                    null
                }
                // An offline wait needs a Source failure flagged offline that also counts as a
                // mid-play offline failure.
                val offlineWait = decision is RecoveryDecision.Fail.Source &&
                    decision.offline &&
                    isMidPlayOfflineFailure(failure, recoveryContext)
                val reopenKey = decodeRetryKey(failedAt.selection)
                // Reads the stall-exhaust ledger for this episode, using the stall-budget and
                // rendered flags.
                val reopenable = machine.stallExhaustReopenLedger.value.reopenable(
                    reopenKey,
                    e.stallRecoveryExhausted,
                    e.renderedBeforeFailure,
                )
                // An offline wait is eligible on its own; otherwise the ledger and
                // isAutoReopenFailure must both agree.
                val autoReopenEligible = offlineWait || (
                    reopenable && isAutoReopenFailure(
                        e.kind,
                        e.httpStatusCode,
                        e.decodeCapabilityExceeded,
                        sourceRejected,
                        decision,
                        networkOnline == true,
                        e.decoderSideFailure,
                        e.mediaLibMissing,
                        e.manifestInvalid,
                        e.tailLost,
                        reclaimBlocked,
                    )
                    )
                // A debug TTL overrides the default of 60000 ms.
                val ttlMs = AutoReopenDebug.current.ttlMs ?: 60000L
                val reopen = if (autoReopenEligible) {
                    autoReopenOrNull(failedAt, machine.wallClockMs(), ttlMs)
                } else {
                    null
                }
                // The outcome is recorded whether or not a reopen was armed.
                machine.stallExhaustReopenLedger.update { ledger ->
                    recordStallExhaustOutcome(reopenKey, e, autoReopenEligible, offlineWait, ledger)
                }
                // Reason for the log line: an armed reopen gives "-", no eligibility gives
                // not_network. If eligibility holds, a reopen that would exist with a clock of 0
                // gives expired, meaning only the current time rules it out; anything else gives
                // no_reopen.
                val reason = when {
                    reopen != null -> "-"
                    !autoReopenEligible -> "not_network"
                    autoReopenOrNull(failedAt, 0L, ttlMs) != null -> "expired"
                    else -> "no_reopen"
                }
                // leftMs is the time remaining until the reopen deadline, or -1 when nothing is
                // armed.
                PlaybackStateMachine.Logger.i {
                    "event=auto_reopen_arm armed=${reopen != null} reason=$reason " +
                        "kind=${e.kind} http=${e.httpStatusCode} " +
                        "stallBudget=${e.stallRecoveryExhausted} " +
                        "net=${networkOnline ?: "-"} " +
                        "decoderSide=${e.decoderSideFailure} " +
                        "reclaimBlocked=$reclaimBlocked " +
                        "autoReopened=${failedAt.autoReopened} " +
                        "beforeSwitch=${failedAt.qualityBeforeSwitch != null} " +
                        "leftMs=${if (reopen != null) reopen.deadlineEpochMs - machine.wallClockMs() else -1L}"
                }
                // An offline wait holds the current frame before the player is stopped.
                if (offlineWait) {
                    PlaybackStateMachine.Logger.w {
                        "event=midplay_offline_wait kind=${e.kind} at=$resumeAtMs armed=${reopen != null}"
                    }
                    machine.onHoldFrameForOfflineWait(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                }
                machine.onStopPlayer(failedAt.selection.episodeName, failedAt.selection.episodeNum)
                // The error state receives the decision, the restart position, any armed reopen
                // and the eligibility flag.
                return state.override {
                    playbackErrorState(decision, e, offlineWait, resumeAtMs, reopen, autoReopenEligible, this)
                }
            }
            // No state change; token refresh, ad-gate retry and login decisions leave the Playing
            // state as it is.
            RecoveryDecision.RefreshExchangeToken -> return state.noChange()
            RecoveryDecision.AdGateRetry -> return state.noChange()
            RecoveryDecision.LoginRequired -> return state.noChange()
        }
    }
}
