/*
 * Runs the access step of the playback state machine and turns its outcome into the next
 * PlaybackState. Control runs from the waits to the preload-switch check, then to a prefetched or
 * fresh prepare. An optional prefetch gate check comes next, and finally the gated or ungated
 * hand-off. On failure, a RecoveryContext is built from the pending fields plus the machine's live
 * checks. decidePlaybackRecovery then turns it into a new AccessPending, AwaitingLogin, or an
 * error state. Every state change goes through state.override.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import arrow.core.right
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import kotlinx.coroutines.delay

/**
 * The `onEnter` of [PlaybackState.AccessPending]: after the retry delay (and, when asked, once the
 * app is back in the foreground) it prepares the episode's play source: a prefetched quality list
 * when one is still fresh, otherwise a fresh prepare. A local source goes straight to
 * [PlaybackState.Preparing]; a remote one first passes the ad gate ([PlaybackState.AdPending])
 * unless there is no gate, the gate was granted beforehand or recovery may skip it. A failed
 * prepare goes through [decidePlaybackRecovery].
 */
internal class AccessPendingEnter(
    private val machine: PlaybackStateMachine,
) {
    /**
     * The override lambdas run on the current AccessPending. Fields read through this
     * (targetQuality, resolveAttempt, startWith) are the latest values, while values read from
     * pending come from the snapshot taken at entry.
     */
    suspend operator fun invoke(state: ChangeableState<PlaybackState.AccessPending>): ChangedState<PlaybackState> {
        // A local working copy that the preload and prefetch-gate branches extend with gate flags;
        // the machine state changes only through the final override.
        var pending = state.snapshot
        val selection = pending.selection
        // A line switch marks the start it leads to: a quality the new line lacks is not remembered as a fallback.
        if (pending.cause == ResolveCause.SwitchSource) machine.qualityAutoDowngrade.onLineSwitch()
        // Only a positive delay waits. ResolveRetry decisions below write this value onto the
        // state.
        if (pending.retryDelayMs > 0L) delay(pending.retryDelayMs)
        if (pending.awaitForeground) {
            // Polls once a second and does not time out, so it returns only once the app is in the
            // foreground.
            while (!machine.isAppForeground()) delay(FOREGROUND_POLL_MS)
        }
        // A switch to another episode first tries its preloaded player; a miss carries the gate it
        // asked on to the full chain, and a prefetch alone runs the gate beside the formal exchange.
        when (val preload = machine.preloadedSwitchFor(pending)) {
            is PlaybackStateMachine.PreloadSwitch.Hit ->
                return state.override { if (this.selection == selection) preload.started else this }
            // Marks the copy so the prefetch gate check further down can run. A miss that carries
            // a gate records it as pre-granted, which keeps the source out of AdPending.
            PlaybackStateMachine.PreloadSwitch.PrefetchCandidate -> pending = pending.copy(prefetchReuseGate = true)
            is PlaybackStateMachine.PreloadSwitch.Miss -> preload.gate?.let { pending = pending.copy(preGrantedAdGate = it) }
            null -> Unit
        }
        // forceResolve bypasses every cached source, so recovery retries always prepare anew.
        // Otherwise the port, the prefetched qualities, and the qualities-only prefetch are tried
        // in that order, and the first non-null wins.
        val prefetched = if (pending.forceResolve) {
            null
        } else {
            machine.port?.take(machine.videoId, selection)
                ?: machine.getPrefetchedQualities(selection.episodeName, selection.episodeNum)
                ?: machine.getQualitiesOnlyPrefetch(selection)
        }
        // A prefetched source is wrapped as Right so both paths share one Either. The use case
        // runs only when nothing was prefetched, and it asks for the pending target quality when
        // one is set.
        val prepared: Either<PlaybackError, PreparedPlaySource> = prefetched?.right()
            ?: machine.resolvePlaySourceUseCase.prepare(
                catalog = machine.domainCatalog,
                key = selection.toEpisodeKey(machine.videoId),
                quality = pending.targetQuality?.toDomain(),
            )
        return when (prepared) {
            is Either.Right -> {
                var preparation = prepared.value
                // The gate check needs all three: the candidate flag set above, a source that was
                // actually prefetched, and a gate on the machine.
                if (pending.prefetchReuseGate && prefetched != null && machine.gate != null) {
                    when (val prefetchGate = machine.resolvePrefetchedGateWithFormalExchangeInner(pending, prefetched)) {
                        is PlaybackStateMachine.PrefetchGate.Reuse -> return state.override {
                            // Reuse plays the gate's source at the gate's quality and returns
                            // before the gating decision.
                            copy(targetQuality = prefetchGate.quality).toPreparing(PreparedPlaySource.Ready(prefetchGate.source))
                        }
                        is PlaybackStateMachine.PrefetchGate.Refetch -> {
                            // Storing the gate's ad gate as pre-granted makes gated false below.
                            // The gate's prepared source is used when it brings one; otherwise the
                            // prefetched one is kept.
                            pending = pending.copy(preGrantedAdGate = prefetchGate.adGate)
                            preparation = prefetchGate.prepared ?: preparation
                        }
                    }
                }
                // Example: a remote source with a gate present, nothing pre-granted, and no
                // recovery skip goes to AdPending. The same source with a pre-granted gate, or any
                // local source, goes to Preparing.
                val gated = preparation is PreparedPlaySource.Remote &&
                    machine.gate != null &&
                    pending.preGrantedAdGate == null &&
                    !pending.recoverySkipAdGate
                PlaybackStateMachine.Logger.i {
                    "event=access_prepared episode=${decodeRetryKey(selection)} cause=${pending.cause} " +
                        "remote=${preparation is PreparedPlaySource.Remote} gated=$gated prefetched=${prefetched != null}"
                }
                state.override {
                    // The pre-granted gate from pending is written first because toPreparing reads
                    // it for the exchanged source, ad token, and signature.
                    val current = copy(preGrantedAdGate = pending.preGrantedAdGate)
                    if (gated) current.toAdPending(preparation) else current.toPreparing(preparation)
                }
            }

            is Either.Left -> {
                val error = prepared.value
                // Mixes the snapshot's fields with live machine checks taken after the prepare
                // failed.
                val context = RecoveryContext(
                    adGateRetried = pending.adGateRetried,
                    sourceRecoveryCheckpointMs = pending.sourceRecoveryCheckpointMs,
                    detailRemoteConfirmed = machine.isDetailRemoteConfirmed(),
                    appForeground = machine.isAppForeground(),
                    resolveRetried = pending.resolveAttempt > 0,
                    networkOnline = machine.isNetworkOnline(),
                )
                when (val decision = decidePlaybackRecovery(PlaybackFailure.Resolve(error), context)) {
                    is RecoveryDecision.ResolveRetry -> state.override {
                        // Each retry forces a fresh prepare and raises resolveAttempt. On the next
                        // failure resolveRetried is therefore true, and decideResolveRecovery
                        // gives no second ResolveRetry.
                        copy(forceResolve = true, retryDelayMs = decision.delayMs, resolveAttempt = resolveAttempt + 1)
                    }

                    RecoveryDecision.HoldUntilForeground -> state.override {
                        // No delay is set here; the foreground wait at the top of invoke does the
                        // holding.
                        copy(forceResolve = true, awaitForeground = true, resolveAttempt = resolveAttempt + 1)
                    }

                    RecoveryDecision.LoginRequired -> {
                        // A pending login retry request keeps its own retry action; without one,
                        // login resumes by starting playback.
                        val retry = pending.loginRetryRequest?.retry ?: PlaybackLoginRetry.StartPlayback
                        machine.onLoginRequired(retry)
                        state.override {
                            PlaybackState.AwaitingLogin(
                                selection = selection,
                                targetQuality = targetQuality,
                                startWith = startWith,
                                playbackSpeed = playbackSpeed,
                                aspectRatioMode = aspectRatioMode,
                                forceResolve = forceResolve,
                                skipLocal = skipLocal,
                                allowServerPlaylist = allowServerPlaylist,
                                sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
                                loginRetryRequest = loginRetryRequest,
                                retry = retry,
                                cause = cause,
                            )
                        }
                    }

                    is RecoveryDecision.Fail -> {
                        // A login retry that ended here is reported finished before the state
                        // turns into an error.
                        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
                        state.override { toErrorState(decision, this) }
                    }

                    // A prepare that needs the ad gate again ends on the ad page; the other
                    // decisions are meant for a running player.
                    else -> {
                        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
                        // Covers AdGateRetry and any other decision not matched above. The
                        // decision is replaced by AdRequired, but the prepare error's message is
                        // kept.
                        state.override { toErrorState(RecoveryDecision.Fail.AdRequired(error.message), this) }
                    }
                }
            }
        }
    }

    /**
     * Called only when gated is true, which requires a null pre-granted gate, so preGrantedAdGate
     * is always null in the AdPending built here.
     */
    private fun PlaybackState.AccessPending.toAdPending(preparation: PreparedPlaySource.Remote) =
        PlaybackState.AdPending(
            selection = selection,
            preparation = preparation,
            targetQuality = targetQuality,
            startWith = startWith,
            playbackSpeed = playbackSpeed,
            aspectRatioMode = aspectRatioMode,
            forceResolve = forceResolve,
            skipLocal = skipLocal,
            allowServerPlaylist = allowServerPlaylist,
            adGateRetried = adGateRetried,
            sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
            loginRetryRequest = loginRetryRequest,
            cause = cause,
            historyLookupSelection = historyLookupSelection,
            lookupHistoryOnRetry = lookupHistoryOnRetry,
            resumePaused = resumePaused,
            preGrantedAdGate = preGrantedAdGate,
        )

    /**
     * adGateSkipped reflects a recovery skip, not a pre-granted gate. The ad token and signature
     * are non-null only when a gate was pre-granted.
     */
    private fun PlaybackState.AccessPending.toPreparing(preparation: PreparedPlaySource) =
        PlaybackState.Preparing(
            selection = selection,
            // A source the gate's parallel exchange already brought is played as it is.
            preparation = preGrantedAdGate?.exchanged?.let(PreparedPlaySource::Ready) ?: preparation,
            startWith = startWith,
            currentQuality = targetQuality,
            playbackSpeed = playbackSpeed,
            aspectRatioMode = aspectRatioMode,
            forceResolve = forceResolve,
            skipLocal = skipLocal,
            allowServerPlaylist = allowServerPlaylist,
            adToken = preGrantedAdGate?.adToken,
            adSignature = preGrantedAdGate?.adSignature,
            adGateRetried = adGateRetried,
            sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
            loginRetryRequest = loginRetryRequest,
            cause = cause,
            historyLookupSelection = historyLookupSelection,
            lookupHistoryOnRetry = lookupHistoryOnRetry,
            resumePaused = resumePaused,
            adGateSkipped = recoverySkipAdGate,
        )

    private companion object {
        const val FOREGROUND_POLL_MS = 1_000L
    }
}
