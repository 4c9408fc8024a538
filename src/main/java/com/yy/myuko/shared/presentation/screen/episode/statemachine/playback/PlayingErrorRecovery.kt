/*
 * The rules PlayingReportErrorHandler applies to a player error while playing: the recovery
 * decision for a remote player failure, which decisions fetch a fresh source, when an auto-reopen
 * is armed, and the states each decision moves to.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackAutoReopen
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import org.openani.mediamp.features.AspectRatioMode

/** A user seek younger than this, cut short by an error, is where playback resumes. */
private const val USER_SEEK_RESUME_WINDOW_MS = 10_000L

/** After an auto-reopen rendered, errors within this window still count as the reopen failing. */
private const val AUTO_REOPEN_SETTLE_MS = 30_000L

/** Rank from which a quality counts as 4K. */
private const val UHD_RANK = 2160

/** Where a recovery decision came from; the handler logs the low-tier decode re-resolve apart. */
enum class RecoveryDecisionSource {
    POLICY,
    LOW_TIER_DECODE_RERESOLVE,
}

/** A recovery decision with the rule that produced it. */
data class SourcedRecoveryDecision(
    val decision: RecoveryDecision,
    val source: RecoveryDecisionSource,
)

/**
 * The resume position after an error: a user seek cut short by the error wins, then, for a
 * startup timeout of an auto-reopen that never rendered, the position the reopen started from;
 * otherwise the error position (negative counts as 0).
 */
internal fun interruptedResumePositionMs(
    playing: PlaybackState.Playing,
    errorPositionMs: Long,
    startupTimeoutBeforeFirstFrame: Boolean,
    nowMs: Long,
): Long {
    val seek = playing.pendingUserSeek
    if (seek != null && nowMs - seek.atMs in 0L..USER_SEEK_RESUME_WINDOW_MS) {
        return seek.targetMs.coerceAtLeast(0L)
    }
    val reopenFrom = playing.autoReopenFromPositionMs
    if (startupTimeoutBeforeFirstFrame && !playing.firstFrameRendered && reopenFrom != null) {
        return reopenFrom.coerceAtLeast(0L)
    }
    return errorPositionMs.coerceAtLeast(0L)
}

/**
 * The recovery for a failure while playing. A source the device cannot decode is first retried at
 * the quality the decode ledger offers, then (once) with software decode when the quality is
 * within its cap, then, on a low-tier device, re-resolved once; else it fails as unsupported. An
 * address that expired and was turned away is re-resolved once. Everything else follows
 * [decidePlaybackRecovery].
 */
internal fun decidePlaybackRecoverySourced(
    failure: PlaybackFailure,
    context: RecoveryContext,
): SourcedRecoveryDecision {
    val policy = SourcedRecoveryDecision(decidePlaybackRecovery(failure, context), RecoveryDecisionSource.POLICY)
    val remote = failure as? PlaybackFailure.RemotePlayer ?: return policy
    if (remote.decodeCapabilityExceeded) {
        val retryQuality = context.decodeRetryQuality
        return when {
            retryQuality != null ->
                SourcedRecoveryDecision(RecoveryDecision.RetryOtherQuality(retryQuality), RecoveryDecisionSource.POLICY)
            context.softwareDecodeAvailable && !context.softwareDecodeRetriedThisEpisode &&
                context.currentQualityWithinSoftwareCap && !context.softwareDecodeNetworkStarved ->
                SourcedRecoveryDecision(RecoveryDecision.SoftwareDecodeRetry, RecoveryDecisionSource.POLICY)
            context.lowDeviceTier && !context.lowTierDecodeReResolvedThisEpisode ->
                SourcedRecoveryDecision(RecoveryDecision.ReResolve, RecoveryDecisionSource.LOW_TIER_DECODE_RERESOLVE)
            else -> SourcedRecoveryDecision(RecoveryDecision.Fail.DecodeUnsupported(), RecoveryDecisionSource.POLICY)
        }
    }
    if (expiredRejectionReResolve(failure, context) && !context.expiredRejectionReResolvedThisEpisode) {
        return SourcedRecoveryDecision(RecoveryDecision.ReResolve, RecoveryDecisionSource.POLICY)
    }
    return policy
}

/** Decisions that leave the playable for a freshly fetched (exchanged) source. */
internal fun reExchanges(decision: RecoveryDecision): Boolean = when (decision) {
    RecoveryDecision.ReResolve,
    RecoveryDecision.SlowStartReResolve,
    is RecoveryDecision.ReclaimDecoderRetry,
    is RecoveryDecision.DowngradeQuality,
    is RecoveryDecision.SlowStartDowngrade,
    is RecoveryDecision.RetryOtherQuality,
    -> true
    else -> false
}

/**
 * An auto-reopened playback that has not rendered, or failed within 30 s of rendering or before
 * passing the position it reopened at, is not sent to a fresh exchange again.
 */
internal fun autoReopenBlocksExchange(
    playing: PlaybackState.Playing,
    nowMs: Long,
    errorPositionMs: Long,
): Boolean {
    if (!playing.autoReopened) return false
    val renderedAt = playing.autoReopenRenderedAtMs
    if (!playing.autoReopenRendered || renderedAt == null) return true
    return nowMs - renderedAt < AUTO_REOPEN_SETTLE_MS ||
        errorPositionMs <= (playing.autoReopenFromPositionMs ?: 0L)
}

/** A startup timeout before the first frame on a quality below 4K. */
internal fun isPlainStartupSlowStart(failure: PlaybackFailure, context: RecoveryContext): Boolean =
    failure is PlaybackFailure.RemotePlayer &&
        failure.startupTimeoutBeforeFirstFrame &&
        !failure.renderedBeforeFailure &&
        !context.currentQualityUhd

/** Decisions that end a playback whose source was turned away: a failure or a fresh source. */
internal fun settlesSourceRejection(decision: RecoveryDecision): Boolean =
    decision is RecoveryDecision.Fail || reExchanges(decision)

/** The decision's name in startup-recovery log lines. */
internal fun startupRecoveryWire(decision: RecoveryDecision): String = when (decision) {
    RecoveryDecision.AdGateRetry -> "ad_gate_retry"
    is RecoveryDecision.ResolveRetry -> "resolve_retry"
    is RecoveryDecision.HoldForNetwork -> "hold_network"
    RecoveryDecision.RefreshExchangeToken -> "refresh_token"
    RecoveryDecision.LoginRequired -> "login"
    is RecoveryDecision.ReclaimDecoderRetry -> "reclaim_decoder"
    RecoveryDecision.SoftwareDecodeRetry -> "soft_decode"
    RecoveryDecision.SlowStartReResolve -> "slow_start_reresolve"
    RecoveryDecision.HoldUntilForeground -> "hold_foreground"
    is RecoveryDecision.DowngradeQuality -> "downgrade"
    is RecoveryDecision.SlowStartDowngrade -> "slow_start_downgrade"
    RecoveryDecision.ReResolve -> "reresolve"
    is RecoveryDecision.SkipBadSegment -> "skip_segment"
    is RecoveryDecision.RetryOtherQuality -> "other_quality"
    is RecoveryDecision.Fail -> "fail"
}

/** An IO error or a lost tail after playback had rendered. */
internal fun isMidPlayIoFailure(failure: PlaybackFailure, context: RecoveryContext): Boolean =
    failure is PlaybackFailure.RemotePlayer &&
        failure.renderedBeforeFailure &&
        (failure.kind == PlayerErrorKind.Io || failure.tailLost)

/** A rendered playback that failed while the device had no network. */
internal fun isMidPlayOfflineFailure(failure: PlaybackFailure, context: RecoveryContext): Boolean =
    failure is PlaybackFailure.RemotePlayer && failure.renderedBeforeFailure && !context.networkOnline

/** A source turned away because its address had expired: fetching the address again may cure it. */
internal fun expiredRejectionReResolve(failure: PlaybackFailure, context: RecoveryContext): Boolean =
    failure is PlaybackFailure.RemotePlayer &&
        failure.httpStatusCode in PLAYBACK_SOURCE_REJECTION_STATUS_CODES &&
        context.sourceUrlExpired

/**
 * Failures that reopening the same source may cure: network-side errors with the network up, or a
 * decoder reclaim that was blocked. Errors of the source itself (not decodable, library missing,
 * invalid manifest, turned away) and terminal access failures never reopen.
 */
internal fun isAutoReopenFailure(
    kind: PlayerErrorKind?,
    httpStatusCode: Int?,
    decodeCapabilityExceeded: Boolean,
    sourceRejected: Boolean,
    decision: RecoveryDecision.Fail,
    networkOnline: Boolean,
    decoderSideFailure: Boolean,
    mediaLibMissing: Boolean,
    manifestInvalid: Boolean,
    tailLost: Boolean,
    reclaimBlocked: Boolean,
): Boolean {
    if (decodeCapabilityExceeded || mediaLibMissing || manifestInvalid || sourceRejected) return false
    if (decision !is RecoveryDecision.Fail.Playback && decision !is RecoveryDecision.Fail.Source) return false
    if (reclaimBlocked) return true
    if (decoderSideFailure) return false
    return kind == PlayerErrorKind.Io ||
        tailLost ||
        (httpStatusCode != null && httpStatusCode in 500..599) ||
        (kind == PlayerErrorKind.Unknown && networkOnline)
}

/**
 * The reopen a failed remote playback may take while its address lives: until [ttlMs] from now,
 * and no later than the address expires. Null for a local playable or an expired address.
 */
internal fun autoReopenOrNull(playing: PlaybackState.Playing, nowMs: Long, ttlMs: Long): PlaybackAutoReopen? {
    val playable = playing.currentPlayable as? Playable.Remote ?: return null
    val option = playing.selectedQuality
    if (option.isRemoteUrlExpiredAt(nowMs)) return null
    val deadline = option.urlExpiresAtEpochMs?.let { minOf(it, nowMs + ttlMs) } ?: (nowMs + ttlMs)
    return PlaybackAutoReopen(
        playable = playable,
        qualityOptions = playing.qualityOptions,
        selectedQualityIndex = playing.selectedQualityIndex,
        deadlineEpochMs = deadline,
        sourceRecoveryCheckpointMs = playing.sourceRecoveryCheckpointMs,
        allowServerPlaylist = playing.allowServerPlaylist,
    )
}

/** The retry context of an error while playing: the same quality, settings and position. */
private fun PlaybackState.Playing.retryContextAt(resumeAtMs: Long): PlaybackRetryContext =
    PlaybackRetryContext(
        targetQuality = selectedQuality.quality,
        startWith = resumeAtMs,
        playbackSpeed = playbackSpeed,
        aspectRatioMode = aspectRatioMode,
        skipLocal = skipLocal,
        allowServerPlaylist = allowServerPlaylist,
        errorDisplayPositionMs = resumeAtMs,
    )

/**
 * The error state a failure while playing lands in. A retryable error keeps the qualities, the
 * armed [reopen], and, for a mid-play offline wait, retries without bound until the network is
 * back.
 */
internal fun playbackErrorState(
    decision: RecoveryDecision.Fail,
    e: PlaybackAction.ReportPlaybackError,
    offlineWait: Boolean,
    resumeAtMs: Long,
    reopen: PlaybackAutoReopen?,
    autoReopenEligible: Boolean,
    current: PlaybackState.Playing,
): PlaybackState {
    PlaybackStateMachine.Logger.d {
        "event=playing_error_state kind=${e.kind} offlineWait=$offlineWait eligible=$autoReopenEligible"
    }
    return when (val error = toErrorState(decision, current.selection, current.retryContextAt(resumeAtMs))) {
        is PlaybackState.Error.Source -> error.copy(
            qualityOptions = current.qualityOptions,
            selectedQualityIndex = current.selectedQualityIndex,
            autoReopen = reopen,
            autoRetryUnbounded = offlineWait,
        )
        is PlaybackState.Error.Playback -> error.copy(
            autoReopen = reopen,
            autoRetryUnbounded = offlineWait,
        )
        else -> error
    }
}

/** Access for a fresh source at [quality]; shared by the recovery branches below. */
private fun recoveryAccessPending(
    selection: EpisodeSelection,
    quality: VideoQualityUi,
    resumeAtMs: Long,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    skipLocal: Boolean,
    allowServerPlaylist: Boolean,
    machine: PlaybackStateMachine,
    canSkipAdGate: Boolean,
    current: PlaybackState.Playing,
    cause: ResolveCause,
    networkHold: FinishNetworkHold? = null,
): PlaybackState.AccessPending = PlaybackState.AccessPending(
    selection = selection,
    targetQuality = quality,
    startWith = resumeAtMs,
    playbackSpeed = playbackSpeed,
    aspectRatioMode = aspectRatioMode,
    forceResolve = true,
    skipLocal = skipLocal,
    allowServerPlaylist = allowServerPlaylist,
    sourceRecoveryCheckpointMs = machine.liveRecoveryCheckpoint(current.sourceRecoveryCheckpointMs),
    cause = cause,
    resumePaused = current.keepPausedOnEnter,
    recoverySkipAdGate = canSkipAdGate,
    networkHold = networkHold,
)

/** Re-resolves the same quality, keeping a network hold if one came with the error. */
internal fun reResolveAccessPending(
    selection: EpisodeSelection,
    quality: VideoQualityUi,
    resumeAtMs: Long,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    skipLocal: Boolean,
    allowServerPlaylist: Boolean,
    machine: PlaybackStateMachine,
    canSkipAdGate: Boolean,
    networkHold: FinishNetworkHold?,
    current: PlaybackState.Playing,
): PlaybackState = recoveryAccessPending(
    selection, quality, resumeAtMs, playbackSpeed, aspectRatioMode, skipLocal, allowServerPlaylist,
    machine, canSkipAdGate, current, ResolveCause.Retry, networkHold,
)

/** Reclaims the decoder: the same quality fetched again after the decision's delay. */
internal fun reclaimDecoderAccessPending(
    resumeAtMs: Long,
    decision: RecoveryDecision.ReclaimDecoderRetry,
    canSkipAdGate: Boolean,
    current: PlaybackState.Playing,
): PlaybackState = PlaybackState.AccessPending(
    selection = current.selection,
    targetQuality = current.selectedQuality.quality,
    startWith = resumeAtMs,
    playbackSpeed = current.playbackSpeed,
    aspectRatioMode = current.aspectRatioMode,
    forceResolve = true,
    skipLocal = current.skipLocal,
    allowServerPlaylist = current.allowServerPlaylist,
    sourceRecoveryCheckpointMs = current.sourceRecoveryCheckpointMs,
    cause = ResolveCause.Retry,
    resumePaused = current.keepPausedOnEnter,
    retryDelayMs = decision.delayMs,
    recoverySkipAdGate = canSkipAdGate,
)

/** Moves down to [target] after a mid-play failure. */
internal fun downgradeQualityAccessPending(
    selection: EpisodeSelection,
    target: VideoQualityUi,
    resumeAtMs: Long,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    skipLocal: Boolean,
    allowServerPlaylist: Boolean,
    machine: PlaybackStateMachine,
    canSkipAdGate: Boolean,
    current: PlaybackState.Playing,
): PlaybackState = recoveryAccessPending(
    selection, target, resumeAtMs, playbackSpeed, aspectRatioMode, skipLocal, allowServerPlaylist,
    machine, canSkipAdGate, current, ResolveCause.SwitchQuality,
)

/** Moves down to [target] after a slow start. */
internal fun slowStartDowngradeAccessPending(
    selection: EpisodeSelection,
    target: VideoQualityUi,
    resumeAtMs: Long,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    skipLocal: Boolean,
    allowServerPlaylist: Boolean,
    machine: PlaybackStateMachine,
    canSkipAdGate: Boolean,
    current: PlaybackState.Playing,
): PlaybackState = recoveryAccessPending(
    selection, target, resumeAtMs, playbackSpeed, aspectRatioMode, skipLocal, allowServerPlaylist,
    machine, canSkipAdGate, current, ResolveCause.SwitchQuality,
)

/** Retries at [target], a quality the device may decode. */
internal fun retryOtherQualityAccessPending(
    selection: EpisodeSelection,
    target: VideoQualityUi,
    resumeAtMs: Long,
    playbackSpeed: Float,
    aspectRatioMode: AspectRatioMode,
    skipLocal: Boolean,
    allowServerPlaylist: Boolean,
    machine: PlaybackStateMachine,
    canSkipAdGate: Boolean,
    current: PlaybackState.Playing,
): PlaybackState = recoveryAccessPending(
    selection, target, resumeAtMs, playbackSpeed, aspectRatioMode, skipLocal, allowServerPlaylist,
    machine, canSkipAdGate, current, ResolveCause.SwitchQuality,
)

/** The same playable reopened past a bad segment: a new playback generation. */
internal fun afterBadSegmentSkip(generation: Long, current: PlaybackState.Playing): PlaybackState =
    current.copy(playbackGeneration = generation, firstFrameRendered = false, pendingUserSeek = null)

/** The same playable reopened with software decode: a new playback generation. */
internal fun afterSoftwareDecodeRetry(generation: Long, current: PlaybackState.Playing): PlaybackState =
    current.copy(playbackGeneration = generation, firstFrameRendered = false, pendingUserSeek = null)

private fun VideoQualityUi.isUhd(): Boolean = parseQualityRank(code) >= UHD_RANK

/**
 * When a 4K quality failed to decode, the hint names the quality kept: the one selected before the
 * switch to 4K, else [target]. Null when the failed quality was not 4K.
 */
internal fun uhdUnsupportedKeptHint(
    loaded: VideoQualityUi?,
    target: VideoQualityUi,
    selectedBeforeSwitch: VideoQualityUi?,
): String? {
    if (loaded == null || !loaded.isUhd()) return null
    return QualityFallbackText.uhdUnsupportedKept((selectedBeforeSwitch ?: target).display)
}

/** The hint for a retry at another quality after a decode failure. */
internal fun decodeRetryHint(loaded: VideoQualityUi?, target: VideoQualityUi): String =
    if (loaded != null) {
        QualityFallbackText.decodeSteppedDown(loaded.display, target.display)
    } else {
        QualityFallbackText.decodeRetried(target.display)
    }

/**
 * What an error does to a running automatic quality switch: an in-flight soft switch ([guardTracked],
 * with its commit still applying) is reverted;
 * a landed one is reverted while the quality before it can still play; after a revert, a decision
 * that would fetch a fresh source fails instead, so switches and fetches do not loop.
 */
internal fun decideAutoQualityErrorAction(
    decision: RecoveryDecision,
    guardTracked: Boolean,
    guardHasInflightCommit: Boolean,
    decisionGuard: AutoQualityErrorGuard?,
    landedRevertPlayable: Boolean,
): AutoQualityErrorAction = when {
    guardTracked && guardHasInflightCommit -> AutoQualityErrorAction.RevertInFlight
    decisionGuard is AutoQualityErrorGuard.Landed && landedRevertPlayable -> AutoQualityErrorAction.RevertLanded
    decisionGuard is AutoQualityErrorGuard.Reverted && reExchanges(decision) -> AutoQualityErrorAction.FailWithoutResolve
    else -> AutoQualityErrorAction.None
}
