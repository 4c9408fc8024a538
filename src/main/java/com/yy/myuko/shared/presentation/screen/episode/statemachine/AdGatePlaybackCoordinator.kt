/*
 * Routes play intent on an episode screen through an ad gate and readiness checks. A tap first
 * checks whether any line is available, then whether the playback target is ready, then whether a
 * reload must come first, before it starts playback or parks the intent in pendingPlayRequest.
 * Auto-retry either starts playback directly or sets a one-shot flag and re-dispatches
 * PlayClicked, so the tap handler can tell it was automatic. A condition block replays the parked
 * intent once the screen, interstitial and target are all ready, and then clears the flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.screen.episode.AdGatePhase
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.component.PlayClickClock
import com.yy.myuko.shared.presentation.screen.episode.reloadForRemoteUpgrade

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every decision branch below logs its outcome under this tag, so one retry attempt can be traced
 * end to end.
 */
private val PlayRetryTraceLogger = logger("PlayRetryTrace")

// ── 广告闸门合流 ────────────────────────────────
fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installAdGatePlaybackCoordinator(
    onPlaybackRequested: (EpisodeState.Active) -> Unit,
    canStartPlayback: (EpisodeState.Active) -> Boolean,
    onPlaybackRejected: () -> Unit,
    keepIntentOnReject: (EpisodeState.Active) -> Boolean,
    isPlaybackTargetReady: (EpisodeState.Active) -> Boolean,
    onPlaybackDeferred: (EpisodeState.Active) -> Unit,
    shouldReloadBeforePlayback: (EpisodeState.Active) -> Boolean,
    onReloadBeforePlayback: suspend (EpisodeState.Active) -> Unit,
    onPendingPlaybackReplay: () -> Unit,
    onManualRetryFromError: (EpisodeState.Active) -> Unit,
    admitAutoRetryFallback: (EpisodeState.Active) -> Boolean,
    dispatchAction: (EpisodeAction) -> Unit,
) {
    // Both videoId and loadEpoch must match, so a finish event from another video or an older load
    // leaves the gate unchanged.
    on<EpisodeAction.AdFreeIncentiveOverlayFinished> { action ->
        if (snapshot.videoId == action.videoId && snapshot.loadEpoch == action.loadEpoch) {
            mutate { copy(adGate = AdGatePhase.Ready) }
        } else {
            noChange()
        }
    }

    // 标记下一次 PlayClicked 是由 AutoRetryPlayClicked 转发而来
    val autoError = MutableStateFlow(false)
    on<EpisodeAction.PlayClicked> {
        // Reads and clears the flag in one step, so only the PlayClicked forwarded by
        // AutoRetryPlayClicked sees auto=true, and any later tap sees false.
        val auto = autoError.compareAndSet(true, false)
        // A user tap while playback is in Error counts as a manual retry, but an auto-forwarded
        // one never does.
        val manualErrorRetry = !auto && snapshot.playback is PlaybackState.Error
        PlayClickClock.shared.markClick(manualErrorRetry)
        PlayRetryTraceLogger.i {
            "PlayClicked videoId=${snapshot.videoId} loadEpoch=${snapshot.loadEpoch} " +
                "playback=${snapshot.playback::class.simpleName} " +
                "adGate=${snapshot.adGate} pending=${snapshot.pendingPlayRequest} auto=$auto manualRetry=$manualErrorRetry"
        }
        if (manualErrorRetry) {
            onManualRetryFromError(snapshot)
        }

        if (!canStartPlayback(snapshot)) {
            if (keepIntentOnReject(snapshot)) {
                // An automatic retry may only trigger another load if admitAutoRetryFallback
                // allows it; otherwise it is dropped with no state change.
                if (auto && !admitAutoRetryFallback(snapshot)) {
                    logAutoRetryBlocked("retry_load")
                    return@on noChange()
                }
                PlayRetryTraceLogger.i {
                    "PlayClicked -> reload(离线兜底没线路,重拉详情并保留播放意图)"
                }
                PlayClickClock.shared.markDeferred()
                dispatchAction(EpisodeAction.RetryLoad)
                // RetryLoad has already been dispatched at this point, and only the intent flag is
                // skipped when it is already set.
                if (snapshot.pendingPlayRequest) {
                    return@on noChange()
                }
                return@on mutate { copy(pendingPlayRequest = true) }
            }
            // With no line and no intent to keep, the pending click timing is cancelled rather
            // than deferred.
            PlayRetryTraceLogger.i { "PlayClicked -> rejected(无可用线路)" }
            PlayClickClock.shared.cancel()
            onPlaybackRejected()
            return@on noChange()
        }
        if (!isPlaybackTargetReady(snapshot)) {
            PlayRetryTraceLogger.i { "PlayClicked -> deferred(播放目标未就绪)" }
            PlayClickClock.shared.markDeferred()
            onPlaybackDeferred(snapshot)
            // A deferred tap records its intent once, and repeated taps do not re-mutate the
            // state.
            if (snapshot.pendingPlayRequest) {
                return@on noChange()
            }
            return@on mutate { copy(pendingPlayRequest = true) }
        }

        if (shouldReloadBeforePlayback(snapshot)) {
            // The same admission gate as the retry_load branch applies before an automatic reload.
            if (auto && !admitAutoRetryFallback(snapshot)) {
                logAutoRetryBlocked("reload")
                return@on noChange()
            }
            PlayRetryTraceLogger.i { "PlayClicked -> reload(离线详情待升级,整页重载)" }
            PlayClickClock.shared.markDeferred()
            onReloadBeforePlayback(snapshot)
            return@on mutate {
                // Re-check against the current state, because the suspending reload callback may
                // have changed it since the snapshot. The tap is a play request the reload keeps.
                if (shouldReloadBeforePlayback(this)) {
                    copy(pendingPlayRequest = true).reloadForRemoteUpgrade(true)
                } else {
                    this
                }
            }
        }
        // This is reached only when a line exists, the target is ready and no reload is needed,
        // and it runs whether or not the interstitial is ready.
        onPlaybackRequested(snapshot)
        PlayRetryTraceLogger.i {
            if (snapshot.interstitialReady) "PlayClicked -> StartPlayback"
            else "PlayClicked -> pending(广告闸未完成,记住意图)"
        }
        if (snapshot.interstitialReady) {
            // With auto=true and playback Error, AutoRetryStartPlayback is dispatched; with
            // auto=true and playback Idle, or on any manual tap, StartPlayback is dispatched.
            dispatchAction(if (auto && snapshot.playback is PlaybackState.Error) EpisodeAction.AutoRetryStartPlayback else EpisodeAction.StartPlayback)
            noChange()
        } else {
            PlayClickClock.shared.markDeferred()
            mutate { copy(pendingPlayRequest = true) }
        }
    }
    on<EpisodeAction.AutoRetryPlayClicked> {
        // The result is true only when all five checks pass, which is exactly the case where
        // PlayClicked would end in AutoRetryStartPlayback, so the round trip is skipped.
        val direct = canStartPlayback(snapshot) &&
            isPlaybackTargetReady(snapshot) &&
            !shouldReloadBeforePlayback(snapshot) &&
            snapshot.interstitialReady &&
            snapshot.playback is PlaybackState.Error
        PlayRetryTraceLogger.i {
            "AutoRetryPlayClicked -> ${if (direct) "AutoRetryStartPlayback" else "PlayClicked"} " +
                "playback=${snapshot.playback::class.simpleName} adGate=${snapshot.adGate}"
        }
        if (direct) {
            onPlaybackRequested(snapshot)
            dispatchAction(EpisodeAction.AutoRetryStartPlayback)
        } else {
            // The flag must be set before the dispatch so the PlayClicked handler can consume it.
            autoError.value = true
            dispatchAction(EpisodeAction.PlayClicked)
        }
        noChange()
    }

    // 广告闸放行且播放目标就绪时,回放挂起的播放意图
    condition({
        // All four must hold at once before onEnter fires.
        it.isScreenActive && it.interstitialReady && it.pendingPlayRequest && isPlaybackTargetReady(it)
    }) {
        onEnter {
            // Playback is started only from Idle; in any other playback state the intent is just
            // cleared by the mutate below.
            if (snapshot.playback is PlaybackState.Idle) {
                onPendingPlaybackReplay()
                PlayClickClock.shared.markReplayed()
                dispatchAction(EpisodeAction.StartPlayback)
            }
            mutate {
                copy(pendingPlayRequest = false)
            }
        }
    }
}

/**
 * Shared by both blocked auto-retry branches, with branch naming which path was refused.
 */
private fun logAutoRetryBlocked(branch: String) {
    PlayRetryTraceLogger.i {
        "PlayClicked(auto) -> blocked branch=$branch" +
            " event=resolve_budget_terminal_retry_blocked reason=full_reopen_used"
    }
}
