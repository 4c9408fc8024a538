/*
 * Turns the pending quality-selection outcome of a playing episode into the next state. It also
 * drives the player and UI through the shared PlaybackStateMachine: toasts, restoring the saved
 * quality, login-retry bookkeeping, relay, and seamless or hard switches. Non-success outcomes run
 * their side effects and clear the outcome in one pass. AdRequired and Success outcomes take
 * several passes. The first pass only pins the resume position and paused flag onto a copied
 * outcome, and later passes act on that stored data. A Success may relay, start a seamless switch,
 * or restart playback. A seamless switch is finished by a further pass that waits for its first
 * frame and then lands, reverts or restarts. Every state write is guarded by an identity check
 * against the outcome read at entry, so a newer outcome is never overwritten.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualityBeforeSwitch
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionOutcome
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySoftSwitch
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySwitchTimeoutStage
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.QualityRelayResult
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.component.isTooHeavy
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.qualityRelayFailureFallsBackToSoftSwitch

/**
 * Turns the pending quality selection outcome of a playing episode into the next state.
 */
internal class PlaybackQualitySwitchReducer(
    private val machine: PlaybackStateMachine,
) {
    /**
     * Meant to be invoked repeatedly on the same Playing state. Several branches store progress on
     * a copied outcome and return, and the next call continues from it. Machine calls made before
     * the final mutate run even when the guard then discards the state change, so side effects and
     * state can diverge if another outcome arrives during a suspension.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth")
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
    ): ChangedState<PlaybackState> {
        // The snapshot is taken before any suspending wait. selectedQuality and currentPlayable
        // read from it reflect the state at entry, not whatever the state holds after
        // awaitQualitySwitchFirstFrame or the relay returns.
        val playing = state.snapshot
        // Every mutation below leaves the state alone once another outcome has replaced this one.
        val outcome = playing.qualitySelectionOutcome ?: return state.noChange()
        // Copies of the outcome made below keep this same request, so toasts and login-retry
        // handling always refer to the request that produced the outcome.
        val request = outcome.request
        // Most concluding branches call onLoginRetryFinished with this value just before their
        // final mutate. LoginRequired and the system-initiated VIP path do not. AdRequired passes
        // it into AccessPending instead. The first-pass branches leave it untouched, so it is not
        // finished while a switch is still in progress.
        val loginRetry = request.loginRetryRequest
        // Every branch except Success returns from inside the when. Success falls through via
        // Unit, and the smart cast makes resolved a Success for the rest of the method.
        when (outcome) {
            is PlaybackQualitySelectionOutcome.VipRequired -> {
                if (request.isSystemInitiated) {
                    // A system-initiated switch drops the VIP outcome without any hint.
                    return state.mutate {
                        // The guard compares references with !==, so an outcome that is
                        // structurally equal but newly created still counts as a replacement and
                        // blocks this write.
                        if (qualitySelectionOutcome !== outcome) {
                            this
                        } else {
                            // Only the outcome is cleared; pendingMembershipQuality is left as it was.
                            copy(qualitySelectionOutcome = null)
                        }
                    }
                }
                // A VIP outcome shows the VIP hint instead of the failure toast and
                // does not restore the saved quality.
                machine.onVipRequired(request.quality)
                if (loginRetry != null) {
                    machine.onLoginRetryFinished(loginRetry)
                }
                // pendingMembershipQuality is set only while this outcome is still the current one; the
                // machine calls above have already run either way.
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        copy(
                            pendingMembershipQuality = request.quality,
                            qualitySelectionOutcome = null,
                        )
                    }
                }
            }
            is PlaybackQualitySelectionOutcome.Failure -> {
                // The saved quality is the one still selected in the snapshot, converted to the
                // domain type. It is handed over together with the request, and the machine
                // decides whether to restore it.
                val savedQuality =
                    playing.selectedQuality.quality.toDomain()
                machine.restoreSavedQualityUnlessAuto(savedQuality, request)
                // The failure toast names the quality that remains selected, which is the one
                // playback stays on.
                machine.showQualitySwitchToast(
                    request,
                    PlaybackStateMachine.qualitySwitchFailedToast(
                        playing.selectedQuality.quality.label,
                    ),
                )
                if (loginRetry != null) {
                    machine.onLoginRetryFinished(loginRetry)
                }
                // Unlike the system-initiated VIP path, a failure also clears
                // pendingMembershipQuality.
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        copy(
                            pendingMembershipQuality = null,
                            qualitySelectionOutcome = null,
                        )
                    }
                }
            }
            is PlaybackQualitySelectionOutcome.LoginRequired -> {
                // Shows the same fixed toast text that the AdRequired and remote-resolution paths
                // use. It then passes outcome.retry, not the request's own loginRetry, to
                // onLoginRequired. No saved quality is restored here.
                machine.showQualitySwitchToast(request, "切换中，请稍候…")
                machine.onLoginRequired(outcome.retry)
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        copy(
                            pendingMembershipQuality = null,
                            qualitySelectionOutcome = null,
                        )
                    }
                }
            }
            is PlaybackQualitySelectionOutcome.EmptyPlayable -> {
                // Restores the saved quality as Failure does. The toast text comes from
                // qualitySwitchEmptyPlayableToast, which receives the same outcome fields that are
                // logged just before it.
                val savedQuality =
                    playing.selectedQuality.quality.toDomain()
                machine.restoreSavedQualityUnlessAuto(savedQuality, request)
                PlaybackStateMachine.SwitchFixLogger.i {
                    "quality empty_playable message=${outcome.message} " +
                        "toast=${outcome.toast} keepServer=${outcome.keepServerMessage}"
                }
                machine.showQualitySwitchToast(
                    request,
                    qualitySwitchEmptyPlayableToast(
                        outcome,
                        playing.selectedQuality.quality.label,
                    ),
                )
                if (loginRetry != null) {
                    machine.onLoginRetryFinished(loginRetry)
                }
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        copy(
                            pendingMembershipQuality = null,
                            qualitySelectionOutcome = null,
                        )
                    }
                }
            }
            is PlaybackQualitySelectionOutcome.AdRequired -> {
                val position = outcome.resumeAt
                // A null resumeAt marks the first pass. The stored copy carries a non-null
                // position, so the next call takes the second-pass path below.
                if (position == null) {
                    // First pass: pin the resume position and paused state on the outcome.
                    val safePosition =
                        (request.resumeAtMs ?: machine.onGetCurrentPosition()).coerceAtLeast(0L)
                    // The paused flag follows the same precedence: the request's value if set,
                    // otherwise the player's current pause state.
                    val resumePaused = request.resumePaused ?: machine.isPlayerPaused()
                    // Storing a new outcome instance makes it the current one. The next
                    // invocation's guard compares against this copy, not the original.
                    return state.mutate {
                        if (qualitySelectionOutcome !== outcome) {
                            this
                        } else {
                            copy(
                                qualitySelectionOutcome =
                                    outcome.copy(
                                        resumeAt = safePosition,
                                        resumePaused = resumePaused,
                                    ),
                            )
                        }
                    }
                }
                machine.showQualitySwitchToast(request, "切换中，请稍候…")
                // override replaces the whole Playing state with AccessPending rather than copying
                // it. The switch continues through access resolution with the pinned position,
                // autoStartAd set, the login retry carried along, and SwitchQuality as the cause.
                return state.override {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        PlaybackState.AccessPending(
                            selection,
                            request.quality,
                            position,
                            playbackSpeed,
                            aspectRatioMode,
                            autoStartAd = true,
                            loginRetryRequest = loginRetry,
                            cause = ResolveCause.SwitchQuality,
                            resumePaused = outcome.resumePaused,
                        )
                    }
                }
            }
            is PlaybackQualitySelectionOutcome.Success -> Unit
        }
        // Only a Success outcome reaches this point.
        val resolved = outcome
        val resumeAt = resolved.resumeAt
        // This uses the same two-pass scheme as AdRequired. On the first pass, both
        // qualitySelectionOutcome and qualitySwitchApplying receive the pinned copy.
        if (resumeAt == null) {
            // First pass: pin the resume position and paused state on the outcome.
            val safeResumeAt =
                (request.resumeAtMs ?: machine.onGetCurrentPosition()).coerceAtLeast(0L)
            val resumePaused = request.resumePaused ?: machine.isPlayerPaused()
            val updatedResolved =
                resolved.copy(
                    resumeAt = safeResumeAt,
                    resumePaused = resumePaused,
                )
            return state.mutate {
                if (qualitySelectionOutcome !== outcome) {
                    this
                } else {
                    // qualitySwitchApplying mirrors the outcome while a switch is in flight. Every
                    // landing or failure path clears both together.
                    copy(
                        qualitySelectionOutcome = updatedResolved,
                        qualitySwitchApplying = updatedResolved,
                    )
                }
            }
        }
        // A non-null softSwitch means an earlier pass already started a seamless switch, or a
        // revert, and kept the previous playable. This pass waits for that switch to resolve.
        val softSwitch = resolved.softSwitch
        if (softSwitch != null) {
            // The result is a nullable Boolean. true means a frame rendered and false means the
            // wait timed out. null counts as neither: the switch lands, but no "switched" toast is
            // shown.
            var firstFrame = machine.awaitQualitySwitchFirstFrame(8000L)
            // A forward downgrade that timed out gets one extra 14000 ms wait, for 22000 ms in
            // total. Reverting passes never get this extension or the upgrade extension.
            if (firstFrame == false && !softSwitch.reverting &&
                PlaybackStateMachine.isQualityDowngrade(
                    playing.selectedQuality.quality,
                    resolved.request.quality,
                )
            ) {
                PlaybackStateMachine.Logger.w {
                    "event=quality_switch_timeout from=${softSwitch.previousQualityLabel} " +
                        "to=${resolved.qualityLabel} timeoutMs=8000 action=wait_downgrade extraMs=14000"
                }
                firstFrame = machine.awaitQualitySwitchFirstFrame(14000L)
            } else if (firstFrame == false && !softSwitch.reverting &&
                PlaybackStateMachine.isQualityUpgrade(
                    playing.selectedQuality.quality,
                    resolved.request.quality,
                )
            ) {
                // Upgrades keep waiting in short slices while the transfer still progresses,
                // up to a cap that depends on the network.
                var waitedMs = 8000L
                // Worked example with a cap of 12000: slices of 1000 ms run at 8000, 9000, 10000
                // and 11000, then waitedMs reaches 12000 and the loop stops. With a cap of 8000 or
                // less it stops at once. The loop also ends when the probe is missing or not
                // progressing, or when the frame result becomes true or null.
                while (firstFrame == false) {
                    val probe = machine.playbackTransferProbe()
                    if (probe == null || !probe.progressing) {
                        break
                    }
                    val capMs = PlaybackStateMachine.qualitySwitchUpgradeProgressCapMs(probe.fastNetwork)
                    if (waitedMs >= capMs) {
                        break
                    }
                    // The last slice is trimmed to fit the cap. For example, a cap of 8500 gives
                    // minOf(1000, 500) = 500.
                    val sliceMs = minOf(1000L, capMs - waitedMs)
                    PlaybackStateMachine.Logger.i {
                        "event=soft_switch_progress_extend from=${softSwitch.previousQualityLabel} " +
                            "to=${resolved.qualityLabel} waitedMs=$waitedMs sliceMs=$sliceMs " +
                            "capMs=$capMs net=${if (probe.fastNetwork) "wifi" else "cellular"}"
                    }
                    firstFrame = machine.awaitQualitySwitchFirstFrame(sliceMs)
                    // waitedMs counts requested slice lengths, not measured time, so the cap
                    // bounds the total that was requested.
                    waitedMs += sliceMs
                }
            }
            val timedOut = firstFrame == false
            val rendered = firstFrame == true
            // This is the landing path: the forward switch did not time out. It is taken for both
            // a true result and a null result.
            if (!timedOut && !softSwitch.reverting) {
                if (rendered) {
                    machine.showQualitySwitchedToast(request, resolved.qualityLabel)
                }
                if (loginRetry != null) {
                    machine.onLoginRetryFinished(loginRetry)
                }
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        // The preload invalidation and the landing callback run inside the guard,
                        // so they only happen when this outcome is still current. getOrNull skips
                        // invalidation when newQualityIndex is out of range.
                        val option = resolved.qualityOptions.getOrNull(resolved.newQualityIndex)
                        if (option != null) {
                            machine.onInvalidatePreloadForQuality(
                                option.quality,
                                selection,
                                if (rendered) "soft_first_frame" else "soft_rendered_unknown",
                            )
                        }
                        // The state passed in still holds the old options and selected index,
                        // because the copy below runs after this call.
                        machine.onSystemQualitySwitchLanded(
                            request,
                            this,
                            playbackGeneration,
                            softSwitch.previousPlayable,
                        )
                        // The queued request is rebuilt with no resume position. Its paused flag
                        // is forced to true only when this switch resumed paused; otherwise it is
                        // null and will be read again.
                        val queued =
                            queuedQualityRequest?.let { queuedRequest ->
                                PlaybackQualitySelectionRequest(
                                    queuedRequest.quality,
                                    queuedRequest.loginRetryRequest,
                                    null,
                                    if (resolved.resumePaused) true else null,
                                    queuedRequest.source,
                                    queuedRequest.keepPreference,
                                )
                            }
                        // currentPlayable and playbackGeneration are not set here because the pass
                        // that started the seamless switch already wrote them.
                        copy(
                            qualityOptions = resolved.qualityOptions,
                            selectedQualityIndex = resolved.newQualityIndex,
                            continueWatchingResolution = ContinueWatchingResolution.Completed,
                            pendingMembershipQuality = null,
                            queuedQualityRequest = queued,
                            qualitySelectionOutcome = null,
                            qualitySwitchApplying = null,
                        )
                    }
                }
            }
            // Reaching here without a timeout means the revert to the previous playable has
            // landed.
            if (!timedOut) {
                // The revert to the previous quality has landed.
                logPreloadCacheKept(
                    "soft_revert",
                    resolved.qualityLabel,
                    softSwitch.previousQualityLabel,
                )
                if (rendered) {
                    // The failure toast names the quality playback has returned to. It is skipped
                    // if a UHD hint was already shown or the machine refuses the claim for the
                    // target quality code.
                    if (!softSwitch.uhdTimeoutHinted &&
                        machine.claimQualitySwitchToast(resolved.targetQualityCode())
                    ) {
                        machine.showQualitySwitchToast(
                            request,
                            PlaybackStateMachine.qualitySwitchFailedToast(softSwitch.previousQualityLabel),
                        )
                    }
                    // An error-triggered revert only gets a diagnostic log. Otherwise the timeout
                    // is reported at the Reverted stage.
                    if (softSwitch.revertedForError) {
                        PlaybackStateMachine.Logger.i {
                            "event=auto_quality_error_revert_diag stage=reverted " +
                                "from=${resolved.qualityLabel} to=${softSwitch.previousQualityLabel}"
                        }
                    } else {
                        machine.onQualitySwitchTimeout(
                            softSwitch.previousQualityLabel,
                            resolved.qualityLabel,
                            8000L,
                            PlaybackQualitySwitchTimeoutStage.Reverted,
                        )
                    }
                }
                if (loginRetry != null) {
                    machine.onLoginRetryFinished(loginRetry)
                }
                // Options and selected index are left untouched, so the previous quality stays
                // selected. queuedQualityRequest is also left as it was.
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        copy(
                            continueWatchingResolution = ContinueWatchingResolution.Completed,
                            pendingMembershipQuality = null,
                            qualitySelectionOutcome = null,
                            qualitySwitchApplying = null,
                        )
                    }
                }
            }
            // Timed out while already reverting. The machine builds the whole resulting state from
            // the pinned resume position.
            if (softSwitch.reverting) {
                // Even the revert timed out: restart the original quality.
                PlaybackStateMachine.Logger.w {
                    "event=quality_switch_timeout from=${softSwitch.previousQualityLabel} " +
                        "to=${resolved.qualityLabel} timeoutMs=8000 position=$resumeAt action=restart_original"
                }
                logPreloadCacheKept(
                    "restart_original",
                    resolved.qualityLabel,
                    softSwitch.previousQualityLabel,
                )
                return machine.restartOriginalQualityAfterSwitchTimeout(
                    state,
                    resolved,
                    softSwitch,
                    resumeAt,
                )
            }
            // From here on, the forward switch timed out, and a revert to the previous playable
            // begins.
            machine.restoreSavedQualityUnlessAuto(
                playing.selectedQuality.quality.toDomain(),
                request,
            )
            // When a hint is shown, its claim is taken first. The uhdTimeoutHinted flag stored
            // below then stops the revert-landed path from adding a second failure toast. The
            // claim's result is not checked here.
            val hint = uhdSwitchTimeoutHint(resolved.request.quality, softSwitch.previousQualityLabel)
            if (hint != null) {
                machine.claimQualitySwitchToast(resolved.targetQualityCode())
                machine.showQualitySwitchToast(request, hint)
            }
            PlaybackStateMachine.Logger.w {
                "event=quality_switch_timeout from=${softSwitch.previousQualityLabel} " +
                    "to=${resolved.qualityLabel} " +
                    "timeoutMs=8000 " +
                    "position=$resumeAt action=revert uhdHint=${hint != null}"
            }
            machine.onQualitySwitchTimeout(
                softSwitch.previousQualityLabel,
                resolved.qualityLabel,
                8000L,
                PlaybackQualitySwitchTimeoutStage.Reverting,
            )
            // The previous playable is passed both as the target and as the current playable. A
            // null generation means the seamless revert could not start, and the method falls
            // through to a restart.
            val revertGeneration =
                machine.onSeamlessQualitySwitch(
                    softSwitch.previousPlayable,
                    resumeAt,
                    resolved.resumePaused,
                    softSwitch.previousQualityLabel,
                    softSwitch.previousPlayable,
                )
            if (revertGeneration != null) {
                // Marking the outcome as reverting makes the next pass wait with no downgrade or
                // upgrade extension. That pass then either confirms the revert or restarts the
                // original quality.
                val reverting =
                    resolved.copy(
                        softSwitch = softSwitch.copy(reverting = true, uhdTimeoutHinted = hint != null),
                    )
                return state.mutate {
                    if (qualitySelectionOutcome !== outcome) {
                        this
                    } else {
                        // currentPlayable switches back to the previous playable together with the
                        // revert's generation. The outcome stays pending until the revert
                        // resolves.
                        copy(
                            currentPlayable = softSwitch.previousPlayable,
                            playbackGeneration = revertGeneration,
                            continueWatchingResolution = ContinueWatchingResolution.Completed,
                            qualitySelectionOutcome = reverting,
                            qualitySwitchApplying = reverting,
                        )
                    }
                }
            }
            // The seamless revert did not start, so the method restarts the original quality. It
            // passes the hint flag so a later toast decision can still see it.
            return machine.restartOriginalQualityAfterSwitchTimeout(
                state,
                resolved,
                softSwitch.copy(uhdTimeoutHinted = hint != null),
                resumeAt,
            )
        }
        // The toast is shown only when the outcome was resolved remotely.
        if (resolved.resolvedRemotely) {
            machine.showQualitySwitchToast(request, "切换中，请稍候…")
        }
        // These start as the pinned outcome and position. Relay failure or a waited fallback
        // replaces them with a freshly read position and pause state, because time has passed
        // during the relay attempt.
        var switchOutcome = resolved
        var switchResumeAt: Long = resumeAt
        // The relay is only tried for unpaused playback when neither quality is 2160p+
        // or too heavy to decode.
        val heavyQuality =
            listOf(request.quality, playing.selectedQuality.quality).any {
                // Either quality can make the switch heavy. For example, switching from 1080 to a
                // quality with rank 2160 skips the relay, even though the current quality is
                // light.
                parseQualityRank(it.code) >= 2160 || isTooHeavy(decodeCapability(), it)
            }
        // Paused playback skips the relay and goes straight to the seamless or hard switch below.
        if (!resolved.resumePaused && !heavyQuality) {
            when (
                val result =
                    machine.onQualityRelay(
                        resolved.newPlayable,
                        resolved.qualityLabel,
                        playing.currentPlayable,
                    )
            ) {
                is QualityRelayResult.Switched -> {
                    // A relay switch always shows the "switched" toast; this path does not wait
                    // for a first frame.
                    machine.showQualitySwitchedToast(request, resolved.qualityLabel)
                    if (loginRetry != null) {
                        machine.onLoginRetryFinished(loginRetry)
                    }
                    return state.mutate {
                        if (qualitySelectionOutcome !== outcome) {
                            this
                        } else {
                            val option = resolved.qualityOptions.getOrNull(resolved.newQualityIndex)
                            if (option != null) {
                                machine.onInvalidatePreloadForQuality(option.quality, selection, "relay_switched")
                            }
                            // currentPlayable here is read from the state before the copy, so the
                            // callback receives the old playable.
                            machine.onSystemQualitySwitchLanded(
                                request,
                                this,
                                result.playbackGeneration,
                                currentPlayable,
                            )
                            // The queued request omits its resume position and paused flag, so the
                            // constructor defaults apply for them.
                            val queued =
                                queuedQualityRequest?.let { queuedRequest ->
                                    PlaybackQualitySelectionRequest(
                                        quality = queuedRequest.quality,
                                        loginRetryRequest = queuedRequest.loginRetryRequest,
                                        source = queuedRequest.source,
                                        keepPreference = queuedRequest.keepPreference,
                                    )
                                }
                            copy(
                                qualityOptions = resolved.qualityOptions,
                                selectedQualityIndex = resolved.newQualityIndex,
                                currentPlayable = resolved.newPlayable,
                                playbackGeneration = result.playbackGeneration,
                                continueWatchingResolution = ContinueWatchingResolution.Completed,
                                pendingMembershipQuality = null,
                                queuedQualityRequest = queued,
                                qualitySelectionOutcome = null,
                                qualitySwitchApplying = null,
                            )
                        }
                    }
                }
                is QualityRelayResult.Failed -> {
                    // A failure reason that does not fall back ends the switch here, and no soft
                    // switch is attempted.
                    if (!qualityRelayFailureFallsBackToSoftSwitch(result.reason)) {
                        PlaybackStateMachine.Logger.w {
                            "event=quality_relay_failed to=${resolved.qualityLabel} reason=${result.reason}"
                        }
                        logPreloadCacheKept(
                            "relay_failed",
                            resolved.qualityLabel,
                            playing.selectedQuality.quality.label,
                        )
                        // The reason "old_ended" skips both the failure toast and the
                        // saved-quality restore. The outcome is still cleared.
                        if (result.reason != "old_ended") {
                            machine.showQualitySwitchToast(
                                request,
                                PlaybackStateMachine.qualitySwitchFailedToast(
                                    playing.selectedQuality.quality.label,
                                ),
                            )
                            machine.restoreSavedQualityUnlessAuto(
                                playing.selectedQuality.quality.toDomain(),
                                request,
                            )
                        }
                        if (loginRetry != null) {
                            machine.onLoginRetryFinished(loginRetry)
                        }
                        return state.mutate {
                            if (qualitySelectionOutcome !== outcome) {
                                this
                            } else {
                                copy(
                                    pendingMembershipQuality = null,
                                    qualitySelectionOutcome = null,
                                    qualitySwitchApplying = null,
                                )
                            }
                        }
                    }
                    PlaybackStateMachine.Logger.w {
                        "event=quality_relay_failed to=${resolved.qualityLabel} reason=${result.reason} then=soft"
                    }
                    // The relay failed but falls back to a soft switch, so the position and pause
                    // state are read again before the seamless switch.
                    switchResumeAt = machine.onGetCurrentPosition().coerceAtLeast(0L)
                    switchOutcome =
                        resolved.copy(
                            resumeAt = switchResumeAt,
                            resumePaused = machine.isPlayerPaused(),
                        )
                }
                is QualityRelayResult.Fallback -> {
                    // A superseded relay ends without switching. A queued request is kept only if
                    // its quality code differs from the one currently selected.
                    if (result.reason == "superseded") {
                        if (loginRetry != null) {
                            machine.onLoginRetryFinished(loginRetry)
                        }
                        return state.mutate {
                            if (qualitySelectionOutcome !== outcome) {
                                this
                            } else {
                                // A queued request for the quality already selected is dropped.
                                val queued = queuedQualityRequest
                                copy(
                                    pendingMembershipQuality = null,
                                    queuedQualityRequest =
                                        if (queued != null &&
                                            queued.quality.code != selectedQuality.quality.code
                                        ) {
                                            queued
                                        } else {
                                            null
                                        },
                                    qualitySelectionOutcome = null,
                                    qualitySwitchApplying = null,
                                )
                            }
                        }
                    }
                    // A fallback that waited reads the position and pause state again. Otherwise
                    // the originally pinned values are used.
                    if (result.waited) {
                        switchResumeAt = machine.onGetCurrentPosition().coerceAtLeast(0L)
                        switchOutcome =
                            resolved.copy(
                                resumeAt = switchResumeAt,
                                resumePaused = machine.isPlayerPaused(),
                            )
                    }
                }
            }
        }
        // The old playable is passed as the current one. A non-null generation means the seamless
        // switch started.
        val switchGeneration =
            machine.onSeamlessQualitySwitch(
                switchOutcome.newPlayable,
                switchResumeAt,
                switchOutcome.resumePaused,
                switchOutcome.qualityLabel,
                playing.currentPlayable,
            )
        // The stored softSwitch sends the next pass into the first-frame wait above. Options and
        // selected index are updated only when that switch lands.
        if (switchGeneration != null) {
            // Seamless switch started: keep the old playable as the soft-switch fallback.
            val pending =
                switchOutcome.copy(
                    softSwitch =
                        PlaybackQualitySoftSwitch(
                            playing.currentPlayable,
                            playing.selectedQuality.quality.label,
                        ),
                )
            return state.mutate {
                if (qualitySelectionOutcome !== outcome) {
                    this
                } else {
                    copy(
                        currentPlayable = switchOutcome.newPlayable,
                        playbackGeneration = switchGeneration,
                        continueWatchingResolution = ContinueWatchingResolution.Completed,
                        qualitySelectionOutcome = pending,
                        qualitySwitchApplying = pending,
                    )
                }
            }
        }
        // Hard switch: restart playback on the new playable at the mapped position.
        val startPosition =
            if (switchResumeAt <= 0L) {
                // Every assignment of switchResumeAt clamps it at zero, so this branch starts at 0
                // without mapping. A positive position is mapped from the current playable onto
                // the new one.
                switchResumeAt
            } else {
                machine.mapQualityResumePosition(
                    playing.currentPlayable,
                    switchOutcome.newPlayable,
                    switchResumeAt,
                )
            }
        // This is a hard switch: playback restarts on the new playable from the mapped start, and
        // the returned generation is stored below.
        val generation =
            machine.playWithKnownStart(
                playing.selection,
                switchOutcome.newPlayable,
                startPosition,
            )
        // A pause is applied after playback starts, only when the pinned or refreshed state says
        // to resume paused.
        if (switchOutcome.resumePaused) {
            machine.onPausePlayer(playing.selection.episodeName, playing.selection.episodeNum)
        }
        // The explicit skip is issued only for a positive resume position; a start at 0 needs no
        // seek.
        if (switchResumeAt > 0L) {
            machine.onSkipTo(startPosition)
        }
        machine.showQualitySwitchedToast(request, switchOutcome.qualityLabel)
        if (loginRetry != null) {
            machine.onLoginRetryFinished(loginRetry)
        }
        return state.mutate {
            if (qualitySelectionOutcome !== outcome) {
                this
            } else {
                // The landing callback runs only while this outcome is still current, and it
                // receives the playable from before the copy.
                machine.onSystemQualitySwitchLanded(request, this, generation, currentPlayable)
                // Unlike the other landing paths, the queued request keeps this switch's resume
                // position and paused flag.
                val queued =
                    queuedQualityRequest?.let { queuedRequest ->
                        PlaybackQualitySelectionRequest(
                            queuedRequest.quality,
                            queuedRequest.loginRetryRequest,
                            switchResumeAt,
                            switchOutcome.resumePaused,
                            queuedRequest.source,
                            queuedRequest.keepPreference,
                        )
                    }
                // An existing qualityBeforeSwitch is kept. Across consecutive hard switches it
                // therefore records the options and index from before the first one.
                val beforeSwitch =
                    qualityBeforeSwitch ?: PlaybackQualityBeforeSwitch(qualityOptions, selectedQualityIndex)
                copy(
                    qualityOptions = switchOutcome.qualityOptions,
                    selectedQualityIndex = switchOutcome.newQualityIndex,
                    currentPlayable = switchOutcome.newPlayable,
                    playbackGeneration = generation,
                    continueWatchingResolution = ContinueWatchingResolution.Completed,
                    pendingMembershipQuality = null,
                    queuedQualityRequest = queued,
                    qualitySelectionOutcome = null,
                    qualitySwitchApplying = null,
                    qualityBeforeSwitch = beforeSwitch,
                )
            }
        }
    }
}
