package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Ticks once a second with the milliseconds since collection started. */
private fun elapsedTicks(): Flow<Long> = flow {
    var elapsedMs = 0L
    while (true) {
        delay(TICK_MS)
        elapsedMs += TICK_MS
        emit(elapsedMs)
    }
}

private const val TICK_MS = 1_000L

/**
 * The spec of [PlaybackStateMachine]: it starts in the active episode's playback state and routes
 * each state's entry, timers and actions to the handlers and reducers of this package.
 */
internal fun PlaybackStateMachine.installPlaybackSpec() {
    val machine = this
    initializeWith { playback }
    spec {
        inState<PlaybackState.Idle> {
            // A missing or provisional selection is resolved from the catalog, history and the
            // entry's initial values.
            condition({ it.selection == null || it.provisionalSelection }) {
                onEnter { ResolveInitialSelectionHandler(machine)(this) }
            }
            on<PlaybackAction.StartPlayback> { StartPlaybackHandler(machine)(this, it) }
            on<PlaybackAction.SelectEpisodeBeforeGate> { SelectEpisodeBeforeGateHandler(machine)(this, it) }
        }

        inState<PlaybackState.AccessPending> {
            // A retried resolve (the next attempt) runs the entry again.
            untilIdentityChanges({ it.resolveAttempt }) {
                onEnter { AccessPendingEnter(machine)(this) }
            }
            collectWhileInState(elapsedTicks()) { AccessPendingTimeoutReducer(machine)(this, machine.wallClockMs()) }
            on<PlaybackAction.SetPlaybackSpeed> { SetPlaybackSpeedHandler(machine)(this, it) }
            on<PlaybackAction.SetAspectRatioMode> { SetAspectRatioModeReducer(machine)(this, it) }
            on<PlaybackAction.StopForBrowse> { StopForBrowseReducer(machine)(this, it) }
        }

        inState<PlaybackState.AdPending> {
            onEnter { AdPendingGateReducer(machine)(this) }
            on<PlaybackAction.SetPlaybackSpeed> { AdPendingPlaybackSpeedHandler(machine)(this, it) }
            on<PlaybackAction.SetAspectRatioMode> { AdPendingAspectRatioModeHandler(machine)(this, it) }
        }

        inState<PlaybackState.Preparing> {
            onEnter { PreparingEnterSpec(machine)(this) }
            collectWhileInState(elapsedTicks()) { elapsedMs -> PreparingStuckLevelUpdate()(this, elapsedMs) }
            collectWhileInState(elapsedTicks()) { elapsedMs -> PreparingTimeout(machine)(this, elapsedMs) }
            on<PlaybackAction.SetPlaybackSpeed> { SetPlaybackSpeedHandler(machine)(this, it) }
            on<PlaybackAction.SyncPlaybackSpeed> { SyncPlaybackSpeedHandler()(this, it) }
            on<PlaybackAction.SetAspectRatioMode> { SetAspectRatioModeHandler(machine)(this, it) }
            on<PlaybackAction.StopForBrowse> { StopForBrowseHandler(machine)(this, it) }
            on<PlaybackAction.LineSwitchFallbackFailed> { LineSwitchFallbackFailedHandler(machine)(this, it) }
        }

        inState<PlaybackState.AwaitingLogin> {
            on<PlaybackAction.RetryStartPlayback> { RetryStartPlaybackHandler()(this, it) }
            on<PlaybackAction.ReplayTrial> { ReplayTrialHandler()(this, it) }
        }

        inState<PlaybackState.Playing> {
            condition({ it.continueWatchingResolution is ContinueWatchingResolution.Resolving }) {
                onEnter { ContinueWatchingResolveStep(machine).resolve(this) }
            }
            // A resolved position is sought on the player; progress reports flow again once the seek is done.
            condition({ it.continueWatchingResolution is ContinueWatchingResolution.ReadyToSeek }) {
                onEnter {
                    val ready = snapshot.continueWatchingResolution as ContinueWatchingResolution.ReadyToSeek
                    machine.onContinueWatchingSeek(ready.request)
                    mutate { if (continueWatchingResolution == ready) copy(continueWatchingResolution = ContinueWatchingResolution.Completed) else this }
                }
            }
            // Each playback generation watches its own startup window.
            untilIdentityChanges({ it.playbackGeneration }) {
                onEnter { machine.startupCapWatch(this) }
            }
            // A membership change may unlock the quality waiting for it.
            collectWhileInState(playbackAccessRevalidationEvents) { ResolvePendingQuality(machine)(this, it) }
            on<PlaybackAction.SelectQuality>(ExecutionPolicy.Ordered) { PlayingSelectQualityHandler(machine)(this, it.request) }
            on<PlaybackAction.SelectAutoQuality>(ExecutionPolicy.Ordered) { SelectAutoQualityHandler(machine)(this) }
            condition({ it.queuedQualityRequest != null && it.qualitySelectionOutcome == null && it.qualitySwitchApplying == null }) {
                onEnter { PlayingSelectQualityHandler(machine)(this, snapshot.queuedQualityRequest!!) }
            }
            // A quality selection's outcome is carried through, one pass per outcome, until it lands or ends.
            condition({ it.qualitySelectionOutcome != null }) {
                untilIdentityChanges({ it.qualitySelectionOutcome }) {
                    onEnter { PlaybackQualitySwitchReducer(machine)(this) }
                }
            }
            on<PlaybackAction.ReportFirstFrameRendered>(ExecutionPolicy.Ordered) { FirstFrameRenderedHandler(machine)(this, it) }
            // A preload hit started before its formal exchange: the exchange runs once the first frame is out.
            condition({ it.firstFrameRendered }) {
                onEnterEffect { machine.runDeferredFormalExchange(it) }
            }
            on<PlaybackAction.ReportProgress>(ExecutionPolicy.Ordered) { ReportProgressHandler()(this, it) }
            on<PlaybackAction.ResumeOffscreenReclaimed> { OffscreenResumeHandler(machine).handle(this, it) }
            on<PlaybackAction.SourceRejected>(ExecutionPolicy.Ordered) { SourceRejectedHandler(machine)(this, it) }
            on<PlaybackAction.ReportPlaybackError>(ExecutionPolicy.Ordered) { PlayingReportErrorHandler(machine).invoke(this, it) }
            // A source turned away and not renewed gets a grace period before recovery decides.
            condition({ it.sourceRejectedAfterRenew }) {
                onEnter { machine.sourceRejectedGrace(this) }
            }
            on<PlaybackAction.FallbackToRemote>(ExecutionPolicy.Ordered) { machine.fallbackToRemote(this, it) }
            on<PlaybackAction.SetPlaybackSpeed> { SetPlaybackSpeedReducer(machine)(this, it) }
            on<PlaybackAction.SyncPlaybackSpeed> { SyncPlaybackSpeedReducer()(this, it) }
            on<PlaybackAction.PlaybackLeftFinished> { PlaybackLeftFinishedReducer()(this, it) }
            on<PlaybackAction.PlaybackFinished> { TrialFinishedHandler(machine)(this, it) }
            on<PlaybackAction.LineSwitchFallbackFailed> { LineSwitchFallbackFailedReducer(machine)(this, it) }
            on<PlaybackAction.NextEpisode>(ExecutionPolicy.Ordered) { machine.switchToNextEpisode(this, forceSwitch = true) }
            on<PlaybackAction.PreviousEpisode>(ExecutionPolicy.Ordered) { machine.switchToPreviousEpisode(this) }
        }

        inState<PlaybackState.Error> {
            onEnter { ErrorHistoryResumePreviewHandler(machine)(this) }
            on<PlaybackAction.StartPlayback> { StartPlaybackFromErrorReducer(machine)(this, it) }
            on<PlaybackAction.AutoRetryStartPlayback> { AutoRetryStartPlaybackReducer(machine)(this, it) }
            on<PlaybackAction.SeekTo> { machine.seekToRetry(this, it) }
            on<PlaybackAction.Reset> { ErrorResetHandler()(this, it) }
            on<PlaybackAction.LineSwitchFallbackFailed> { ErrorLineSwitchFallbackFailedHandler(machine)(this, it) }
            on<PlaybackAction.AutoReopenScheduled> { machine.autoReopenScheduled(this, it) }
            on<PlaybackAction.AutoReopenPlayback> { machine.autoReopenPlayback(this, it) }
            on<PlaybackAction.SelectQuality> { ErrorSelectQualityHandler(machine)(this, it) }
        }

        inState<PlaybackState.Error.AdRequired> {
            collectWhileInState(playbackAccessRevalidationEvents) { AdRequiredRevalidateHandler()(this, it) }
            on<PlaybackAction.WatchAdToContinue> { AdRequiredWatchAdHandler()(this, it) }
            on<PlaybackAction.SetAspectRatioMode> { AdRequiredAspectRatioModeHandler(machine)(this, it) }
            on<PlaybackAction.SetPlaybackSpeed> { machine.setPlaybackSpeedAdRequired(this, it) }
        }

        inState<PlaybackState.Error.VipRequired> {
            collectWhileInState(playbackAccessRevalidationEvents) { VipRequiredHandler()(this, it) }
        }

        // Episode selection and the next episode after a finish apply in every state; seeks while a
        // source is being fetched may move a recovery refetch's start.
        inState<PlaybackState> {
            // Progress is saved as history in every state the report arrives in.
            onActionEffect<PlaybackAction.ReportProgress>(ExecutionPolicy.Ordered) { machine.handleReportProgress(this, it) }
            on<PlaybackAction.SelectEpisode>(ExecutionPolicy.Ordered) { SelectEpisodeHandler(machine)(this, it) }
            on<PlaybackAction.NextEpisodeAfterFinish>(ExecutionPolicy.Ordered) { NextEpisodeAfterFinishHandler(machine)(this, it) }
            condition({ it is PlaybackState.AccessPending || it is PlaybackState.AdPending || it is PlaybackState.Preparing }) {
                on<PlaybackAction.SeekTo> { machine.handleSeekTo(this, it) }
            }
        }
    }
}
