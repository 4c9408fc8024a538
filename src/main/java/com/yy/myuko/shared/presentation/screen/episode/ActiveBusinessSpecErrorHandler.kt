/*
 * Handles one player error event for the active episode and either falls back to another source or
 * reports a playback error. It first checks that the state is Playing and the player still drives
 * it. It then decides whether the event is a real failure: an ERROR state, a debug-injected
 * codec-unsupported failure, or a stalled-safety error during remote playback. Next it reads the
 * resume position on the main dispatcher, checks again that the session player and generation are
 * unchanged, claims the evaluation, and sends the diagnostic error to the coordinator. Last it
 * branches on the playable type, using shared view-model state: the codec-unsupported clock and
 * arming, the slow-start ledgers, and the preload cache guarded by cacheLock.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.player.CloudVodPlayGate
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKindAware
import com.yy.myuko.feature.videoplayer.player.SlowBlockRepeatAware
import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeFallbackPlayer
import com.yy.myuko.feature.videoplayer.player.isAudioOnlyStall
import com.yy.myuko.feature.videoplayer.player.isEngineMediaLibMissing
import com.yy.myuko.feature.videoplayer.player.isEngineSourceFailing
import com.yy.myuko.feature.videoplayer.player.isEngineTailLost
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.readPlaybackDiagnosticError
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.toPlaybackDiagnosticSessionKey
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.CodecUnsupportedDebug
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isDecodeCapabilityFailure
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isDecoderResourceFailure
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isDecoderSideFailure
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isStartupTimeoutBeforeFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.SlowStartStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** 播放器错误处理：按当前播放源回退在线播放或上报播放错误。 */
internal class ActiveBusinessSpecErrorHandler(private val viewModel: EpisodeViewModel) {

    /**
     * Runs once per error entry and returns early, doing nothing, whenever the event no longer
     * belongs to the current playback. This drops stale events from a replaced player or an
     * earlier generation.
     */
    suspend operator fun invoke(
        state: State<EpisodeState.Active>,
        entry: EpisodeViewModel.PlayerErrorEntry,
    ) {
        val (player, playerState, claimablePlayerState, isStalledSafetyError) = entry
        val activeState = state.snapshot
        // Any playback state other than Playing ignores the event entirely, including its
        // debug-injection bookkeeping.
        val playingState = activeState.playback as? PlaybackState.Playing ?: return
        // Checked here and again after the suspending resume-position read, because the player can
        // be unbound from this playback in between.
        if (!viewModel.isPlayerBoundToPlayback(player, playingState)) {
            return
        }
        // 调试：仅远程播放时才可能生成注入目标，否则本轮不注入。
        val codecUnsupportedTarget =
            if (playingState.currentPlayable is Playable.Remote) {
                // The debug target depends on the value read here and on the selected quality
                // code. A null target disables injection for this event, because `enabled` below
                // becomes false.
                val userId = readNavReentryDebugProperty("")
                CodecUnsupportedDebug.target(userId, playingState.selectedQuality.quality.code)
            } else {
                null
            }
        val playbackGeneration =
            viewModel._activePlayerSession.value.playbackGeneration
        // A non-null delay means injection waits for the delay clock. Without a delay, the
        // decision depends only on the current player state.
        val delaySeconds = codecUnsupportedTarget?.delaySeconds
        // 附加到注入日志的延迟调试信息，仅延迟注入时非空。
        var codecUnsupportedDebugSuffix = ""
        // 延迟注入：由延迟时钟判定本播放是否已到注入时机。
        val isCodecUnsupportedDecision =
            if (delaySeconds != null) {
                // Only a SoftwareDecodeFallbackPlayer can report how far ahead it has buffered.
                // Any exception is turned into null, which the debug suffix logs as -1.
                val bufferAheadMs = (player as? SoftwareDecodeFallbackPlayer)
                    ?.let { runCatching { it.bufferAheadMs() }.getOrNull() }
                // observe returns a pair: `first` is the updated clock, stored back on the view
                // model, and `second` is whether injection is due now. The clock is fed the
                // generation, elapsed time since the clock origin, the playing and paused flags,
                // and the buffer depth.
                val observation =
                    viewModel.codecUnsupportedDelayClock.observe(
                        playbackGeneration = playbackGeneration,
                        eventPlaying = playerState == MediampPlaybackState.PLAYING,
                        nowMs =
                            viewModel.codecUnsupportedClockOrigin.elapsedNow()
                                .inWholeMilliseconds,
                        delaySeconds = delaySeconds,
                        bufferAheadMs = bufferAheadMs,
                        eventPaused = playerState == MediampPlaybackState.PAUSED,
                    )
                // The new clock is written back before anything else, so the next event in the
                // same generation continues from this observation, even if this event returns
                // early.
                viewModel.codecUnsupportedDelayClock = observation.first
                codecUnsupportedDebugSuffix = " delay_s=$delaySeconds buffer_ms=${bufferAheadMs ?: -1L}"
                observation.second
            } else {
                // With no delay configured, the decision is true only when the player state is in
                // CODEC_UNSUPPORTED_DEBUG_STATES.
                playerState in CODEC_UNSUPPORTED_DEBUG_STATES
            }
        // decide returns a pair of the new arming state and whether to simulate. The arming state
        // is stored on the view model so later events see what this one decided.
        val injectionDecision =
            CodecUnsupportedDebug.decide(
                arming = viewModel.codecUnsupportedArming,
                playbackGeneration = playbackGeneration,
                enabled = codecUnsupportedTarget != null,
                isPlaybackActivityState = isCodecUnsupportedDecision,
            )
        viewModel.codecUnsupportedArming = injectionDecision.first
        val shouldSimulateCodecUnsupported = injectionDecision.second
        // 远程播放的解码错误即使未进入 ERROR 状态也按加载错误处理。
        val shouldTreatCodecErrorAsLoadError =
            isStalledSafetyError && playingState.currentPlayable is Playable.Remote &&
                !shouldSimulateCodecUnsupported
        // Only three cases continue: a real ERROR state, a simulated codec failure, or a
        // stalled-safety error on remote playback. For example, a PLAYING event with no injection
        // and no stall returns here.
        if (playerState != MediampPlaybackState.ERROR && !shouldSimulateCodecUnsupported &&
            !shouldTreatCodecErrorAsLoadError
        ) {
            return
        }
        val activeSessionAtError = viewModel._activePlayerSession.value
        // Identity comparison: the event's player must be the very instance held by the active
        // session, not just an equal one.
        if (activeSessionAtError.player !== player) {
            return
        }
        if (shouldSimulateCodecUnsupported) {
            // Injection happens at most once per playback generation. A second qualifying event in
            // the same generation returns here before it logs or reports anything.
            if (viewModel.codecUnsupportedInjectedGeneration ==
                activeSessionAtError.playbackGeneration
            ) {
                return
            }
            viewModel.codecUnsupportedInjectedGeneration =
                activeSessionAtError.playbackGeneration
            EpisodeViewModel.playbackLogger.w {
                "CODECUNSUP5589 " +
                    "quality=${playingState.selectedQuality.quality.code} " +
                    "episode=${playingState.selection.episodeNum} state=$playerState" +
                    codecUnsupportedDebugSuffix
            }
        }
        // This log marks a remote stalled-safety error that is being handled as a load error
        // without an ERROR state.
        if (shouldTreatCodecErrorAsLoadError) {
            EpisodeViewModel.playbackLogger.w {
                "DECODEERR episode=${playingState.selection.episodeNum} state=$playerState " +
                    "quality=${playingState.selectedQuality.quality.code}"
            }
        }
        // The resume position is read on Main.immediate. This call suspends, so the session may
        // change meanwhile, and the following checks compare the session captured before with the
        // one now active.
        val resumePositionMs = withContext(Dispatchers.Main.immediate) {
            viewModel.resumePositionMs(player, activeSessionAtError)
        }
        val activeSessionAtClaim =
            viewModel._activePlayerSession.value
        if (activeSessionAtClaim.player !== player) {
            return
        }
        // The same player with a new generation means a new playback has started on it, so this
        // older error must not touch that playback.
        if (
            activeSessionAtClaim.playbackGeneration !=
            activeSessionAtError.playbackGeneration
        ) {
            return
        }
        if (!viewModel.isPlayerBoundToPlayback(player, playingState)) {
            return
        }
        // 仅 ERROR 状态需要认领错误评估，其余路径直接继续处理。
        if (playerState == MediampPlaybackState.ERROR &&
            !viewModel.bindErrorTracker.claimErrorEvaluation(claimablePlayerState)
        ) {
            return
        }
        // A player that is not PlayerErrorKindAware, or has no recorded kind, yields Unknown. Here
        // it is only used as the diagnostic code when no diagnostic error is available.
        val playerErrorKind = (player as? PlayerErrorKindAware)
            ?.lastErrorKind?.value ?: PlayerErrorKind.Unknown
        val diagnosticError = readPlaybackDiagnosticError(player)
        // This default message is used only when the diagnostic error is null; otherwise the
        // diagnostic's own message is sent.
        val fallbackMessage =
            when (playingState.currentPlayable) {
                is Playable.Local -> "本地缓存播放失败"
                is Playable.LocalHls -> "本地 HLS 播放失败"
                is Playable.Remote -> "远程视频播放失败"
                is Playable.CloudVod -> "云点播播放失败"
            }
        // Sent for every playable type before branching. When the diagnostic error is null, every
        // detail field is null, and code and message come from the kind and the default message.
        viewModel.playbackDiagnosticCoordinator.playbackError(
            playbackAttemptEpoch = activeState.playbackAttemptEpoch,
            playbackSessionKey = playingState.toPlaybackDiagnosticSessionKey(),
            code = diagnosticError?.code ?: playerErrorKind.name,
            message = diagnosticError?.message ?: fallbackMessage,
            httpStatusCode = diagnosticError?.httpStatusCode,
            causeClass = diagnosticError?.causeClass,
            failedResourceKind = diagnosticError?.failedResourceKind,
            failedResourceUrl = diagnosticError?.failedResourceUrl,
            requestAttempt = diagnosticError?.requestAttempt,
            requestDurationMs = diagnosticError?.requestDurationMs,
            requestTtfbMs = diagnosticError?.requestTtfbMs,
            requestBytesLoaded = diagnosticError?.requestBytesLoaded,
            mediaStartTimeMs = diagnosticError?.mediaStartTimeMs,
            mediaEndTimeMs = diagnosticError?.mediaEndTimeMs,
            trackBitrateBps = diagnosticError?.trackBitrateBps,
            trackWidth = diagnosticError?.trackWidth,
            trackHeight = diagnosticError?.trackHeight,
            cdnRequestId = diagnosticError?.cdnRequestId,
            clientRequestId = diagnosticError?.clientRequestId,
        )
        when (val playable = playingState.currentPlayable) {
            is Playable.Local -> {
                // 一条审计日志，便于排查。
                val contentId = playable.partId
                // Evaluates true only when the catalog is present, it contains this player code,
                // and that player is flagged local-only. A missing catalog or player therefore
                // leads to the online fallback below.
                val isLocalOnly = activeState.currentCatalog
                    ?.getPlayer(playingState.selection.playerCode)
                    ?.isLocalOnly == true
                EpisodeViewModel.playbackLogger.d {
                    "event=local_playback_failed videoId=${activeState.videoId}" +
                        " episodeNum=${playingState.selection.episodeNum}" +
                        " partId=$contentId isLocalOnly=$isLocalOnly"
                }
                if (isLocalOnly) {
                    viewModel.dispatchPlaybackError(
                        EpisodeAction.ReportPlaybackError(
                            message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                            resumePositionMs = resumePositionMs,
                        ),
                    )
                    return
                }
                // For a local file that is not local-only, playback switches to the remote source
                // of the same selection at the resume position, and a tip tells the user about the
                // switch.
                viewModel.dispatchAction(
                    EpisodeAction.InternalFallbackToRemote(
                        playingState.selection,
                        resumePositionMs,
                    ),
                )
                viewModel.playerTips.show("本地文件无法播放，已为你改为在线播放")
            }

            is Playable.Remote -> {
                // The tag built from episode name and number keys both the preload cache and the
                // player pool's loaded playable, so both are cleared with the same tag.
                val episodeTag = EpisodeViewModel.episodeTag(
                    playingState.selection.episodeName,
                    playingState.selection.episodeNum,
                )
                // 解码能力失败（含调试注入）且本请求已渲染首帧时保留缓存，否则清除该集的预加载缓存与已加载播放源。
                val playbackFirstFrame = player.features[PlaybackFirstFrame]
                // A simulated codec failure always counts as a decode-capability failure.
                // Otherwise the message is checked together with whether a first frame was ever
                // rendered.
                val decodeCapabilityFailure =
                    shouldSimulateCodecUnsupported ||
                        isDecodeCapabilityFailure(
                            diagnosticError?.message,
                            playbackFirstFrame?.rendered?.value == true,
                        )
                // Caches are kept only when a decode-capability failure happened after a frame
                // rendered in this request. For example, a decode failure with renderedThisRequest
                // false still clears both caches.
                val renderedCodecLeniency =
                    decodeCapabilityFailure &&
                        playbackFirstFrame?.renderedThisRequest?.value == true
                if (!renderedCodecLeniency) {
                    // preloadCache is only changed under cacheLock. The pool is cleared
                    // afterwards, outside the lock.
                    synchronized(viewModel.cacheLock) {
                        viewModel.preloadCache.remove(episodeTag)
                    }
                    viewModel.playerPool.clearLoadedPlayable(episodeTag)
                }
                // Decode-class failures are always reported as Decode. Otherwise the player's last
                // kind is reported, which is null when the player is not PlayerErrorKindAware,
                // unlike the Unknown used for diagnostics.
                val reportedErrorKind =
                    if (decodeCapabilityFailure || shouldTreatCodecErrorAsLoadError) {
                        PlayerErrorKind.Decode
                    } else {
                        (player as? PlayerErrorKindAware)?.lastErrorKind?.value
                    }
                // A reclaim delay is computed only for decoder-resource failures that are not
                // already decode-class. It is read on Main.immediate and is null in every other
                // case.
                val decoderReclaimDelayMs =
                    if (decodeCapabilityFailure || shouldTreatCodecErrorAsLoadError ||
                        !isDecoderResourceFailure(diagnosticError?.message)
                    ) {
                        null
                    } else {
                        withContext(Dispatchers.Main.immediate) {
                            decoderReclaimDelayMs(viewModel, episodeTag)
                        }
                    }
                // This reads the current-request render flag from the same PlaybackFirstFrame
                // feature used for the leniency check. It feeds the startup-timeout test, the logs
                // and renderedBeforeFailure.
                val renderedThisRequest =
                    player.features[PlaybackFirstFrame]?.renderedThisRequest?.value == true
                // A startup timeout is derived from the diagnostic code together with whether a
                // frame rendered in this request.
                val isStartupTimeout =
                    isStartupTimeoutBeforeFirstFrame(
                        diagnosticError?.code,
                        renderedThisRequest,
                    )
                // 起步超时且为同 host 慢启动时，记录本集的慢启动步骤。
                if (isStartupTimeout && diagnosticError?.message?.contains("slow_start_same_host") == true) {
                    viewModel.slowStartStepLedger.record(
                        viewModel.slowStartEpisodeKey(playingState.selection),
                        SlowStartStep.ReResolveSameHost,
                    )
                }
                // A slow-block repeat requires both a startup timeout and the "slow_block_repeat"
                // marker in the message. The marker alone leaves it false.
                val isSlowBlockRepeat =
                    isStartupTimeout &&
                        diagnosticError?.message?.contains("slow_block_repeat") == true
                // Unlike the two flags above, this does not depend on a startup timeout. A
                // "manifest_invalid" marker or an audio-only stall is enough.
                val manifestInvalid =
                    diagnosticError?.message?.contains("manifest_invalid") == true ||
                        isAudioOnlyStall(diagnosticError?.message)
                // 起步超时时记录播放器当前的慢块。
                if (isStartupTimeout) {
                    // Only players implementing SlowBlockRepeatAware can report slow blocks. Other
                    // players, or a null result, record nothing.
                    val probeStreams = (player as? SlowBlockRepeatAware)?.currentSlowBlocks()
                    if (probeStreams != null) {
                        viewModel.slowBlockLedger.record(
                            viewModel.slowStartEpisodeKey(playingState.selection),
                            probeStreams,
                        )
                    }
                }
                // The slow-start step in this log is read back from the ledger, so it includes a
                // ReResolveSameHost step recorded just above for this episode.
                EpisodeViewModel.playbackLogger.w {
                    "event=remote_playback_failed videoId=${activeState.videoId}" +
                        " episodeNum=${playingState.selection.episodeNum}" +
                        " playerCode=${playingState.selection.playerCode}" +
                        " errorKind=$reportedErrorKind decoderReclaimDelayMs=$decoderReclaimDelayMs" +
                        " decodeCapabilityExceeded=$decodeCapabilityFailure" +
                        " startupTimeout=$isStartupTimeout" +
                        " renderedThisRequest=$renderedThisRequest" +
                        " slowStartStep=${viewModel.slowStartStepLedger.stepOf(viewModel.slowStartEpisodeKey(playingState.selection))?.wire}" +
                        " manifestInvalid=$manifestInvalid"
                }
                // Decoder-side is excluded once the failure is decode-class. For a given error,
                // a Decode kind and decoderSideFailure are therefore never both reported.
                val decoderSideFailure =
                    !decodeCapabilityFailure &&
                        !shouldTreatCodecErrorAsLoadError &&
                        isDecoderSideFailure(diagnosticError?.message)
                // These three engine flags are derived from the message alone, independently of
                // the decode classification.
                val engineMediaLibMissing = isEngineMediaLibMissing(diagnosticError?.message)
                val engineTailLost = isEngineTailLost(diagnosticError?.message)
                val engineSourceFailing = isEngineSourceFailing(diagnosticError?.message)
                // This flag is separate from decodeCapabilityFailure. It is true only when a frame
                // rendered in this request and the diagnostic code equals this exact value.
                val decodeCapabilityExceeded = renderedThisRequest && diagnosticError?.code == "ZQ_1001"
                // 媒体总时长（ms），取不到媒体属性时为 0。
                val mediaDurationMs = player.mediaProperties.value?.durationMillis ?: 0L
                val manifestInvalidForAction = manifestInvalid
                // This single action carries every derived flag, so the handler of
                // ReportPlaybackError can choose a recovery path without reading the player again.
                viewModel.dispatchPlaybackError(
                    EpisodeAction.ReportPlaybackError(
                        message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                        resumePositionMs = resumePositionMs,
                        kind = reportedErrorKind,
                        decoderReclaimDelayMs = decoderReclaimDelayMs,
                        httpStatusCode = diagnosticError?.httpStatusCode,
                        startupTimeoutBeforeFirstFrame = isStartupTimeout,
                        slowBlockRepeat = isSlowBlockRepeat,
                        renderedBeforeFailure = renderedThisRequest,
                        decoderSideFailure = decoderSideFailure,
                        mediaLibMissing = engineMediaLibMissing,
                        tailLost = engineTailLost,
                        sourceFailing = engineSourceFailing,
                        decodeCapabilityExceeded = decodeCapabilityExceeded,
                        mediaDurationMs = mediaDurationMs,
                        manifestInvalid = manifestInvalidForAction,
                    ),
                )
            }

            is Playable.CloudVod -> {
                // Cloud VOD failures are logged with both the episode's video id and the cloud VOD
                // video id.
                EpisodeViewModel.playbackLogger.w {
                    "event=cvod_playback_failed videoId=${activeState.videoId}" +
                        " episodeNum=${playingState.selection.episodeNum}" +
                        " cvodVideoId=${playable.videoId}"
                }
                val playEpisodeTag = EpisodeViewModel.episodeTag(
                    playingState.selection.episodeName,
                    playingState.selection.episodeNum,
                )
                // 根据网络状态与是否有备用地址决定云点播失败后的恢复方式；拿不到网络监视器时视为在线。
                val networkMonitor = viewModel.getKoin()
                    .getOrNull<DownloadNetworkMonitor>()
                // A monitor without a value, or with a null online value, is also treated as
                // online, so a missing signal never blocks recovery.
                val networkOnline = networkMonitor?.isOnline?.value ?: true
                // The recovery depends only on network availability and whether the fallback URL
                // is non-blank.
                val recovery =
                    decideCloudVodFailureRecovery(
                        networkAvailable = networkOnline,
                        remoteFallbackAvailable = playable.fallbackUrl.isNotBlank(),
                    )
                if (recovery != CloudVodFailureRecovery.AwaitNetwork) {
                    // 非等待网络时标记云点播失败并清除缓存；AwaitNetwork 是网络问题，不清。
                    CloudVodPlayGate.markFailed(playable.videoId)
                    synchronized(viewModel.cacheLock) {
                        viewModel.preloadCache.remove(playEpisodeTag)
                    }
                    viewModel.playerPool.clearLoadedPlayable(playEpisodeTag)
                }
                // Only FallbackToRemote switches sources. AwaitNetwork reports an error with kind
                // Io, and any other recovery reports it with a null kind.
                if (recovery == CloudVodFailureRecovery.FallbackToRemote) {
                    viewModel.dispatchAction(
                        EpisodeAction.InternalFallbackToRemote(playingState.selection, resumePositionMs),
                    )
                } else {
                    viewModel.dispatchPlaybackError(
                        EpisodeAction.ReportPlaybackError(
                            message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                            resumePositionMs = resumePositionMs,
                            kind =
                                PlayerErrorKind.Io.takeIf { recovery == CloudVodFailureRecovery.AwaitNetwork },
                        ),
                    )
                }
            }

            is Playable.LocalHls -> {
                // The part id is used only in the log line below.
                val contentId = playable.partId
                EpisodeViewModel.playbackLogger.w {
                    "event=local_hls_playback_failed videoId=${activeState.videoId}" +
                        " episodeNum=${playingState.selection.episodeNum}" +
                        " partId=$contentId"
                }
                // Local HLS asks canSwitchLocalPlaybackOnline, whereas plain Local files check the
                // catalog's local-only flag. If switching is allowed, playback falls back to
                // remote with the same tip; otherwise a plain playback error is reported.
                if (viewModel.canSwitchLocalPlaybackOnline(activeState, playingState.selection)) {
                    viewModel.dispatchAction(
                        EpisodeAction.InternalFallbackToRemote(playingState.selection, resumePositionMs),
                    )
                    viewModel.playerTips.show("本地文件无法播放，已为你改为在线播放")
                } else {
                    viewModel.dispatchPlaybackError(
                        EpisodeAction.ReportPlaybackError(
                            message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                            resumePositionMs = resumePositionMs,
                        ),
                    )
                }
            }
        }
    }
}
