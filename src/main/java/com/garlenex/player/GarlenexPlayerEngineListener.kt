/*
 * Turns one playback request's engine callbacks into player state changes, events, metrics and
 * trace logs. Each instance is bound to one request id and engine type. Most callbacks post onto
 * the player's main handler and first check whether that request is still current: stale ones go
 * to emitStale, while current ones read and write shared player fields before calling updateState.
 * Results then go to the request event flow, to request-scoped events for every listener, to
 * global listener callbacks only for the active request id, and to analytics. The video-size,
 * has-video, surface, decoder and speed callbacks run on the calling thread without posting.
 */
package com.garlenex.player

import android.os.SystemClock
import android.util.Log
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.PlayEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads and writes many of the player's internal fields directly, so callbacks here and in the
 * player share one set of state. rid decides which request each event is tagged with. engineType
 * is only used as the engine name inside PlaybackFailed errors.
 */
internal class GarlenexPlayerEngineListener(
    private val player: GarlenexPlayer,
    private val rid: PlaybackRequestId,
    private val engineType: EngineType
) : PlayEngine.EngineListener {

    /**
     * Moves to BUFFERING and stamps the start time that onPlaying later uses to measure the stall.
     */
    override fun onBuffering() {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(rid, RequestScopedPlayEvent.StateChanged(rid, PlayState.BUFFERING))
                return@post
            }
            // 已暂停、已按锁存错误收口为暂停或源已失败时，不进入 BUFFERING
            if (player._state == PlayState.PAUSED ||
                player.settlePausedFromLatchedError(rid, "buffering") ||
                player.ignoredAfterSourceFailing(rid, "buffering")
            ) {
                return@post
            }
            // Stamped before the state change so that a later onPlaying can compute the stall. For
            // example, a start of 10_000 and playing at 10_450 gives a 450 ms stutter.
            player.bufferingStartTimeMs = SystemClock.elapsedRealtime()
            player.updateState(PlayState.BUFFERING, rid)
            player.container.tracer.log("buffering_start")
            player.dispatchAnalytics { it.onBufferingStart() }
        }
    }

    /**
     * Closes any open buffering span, then moves to PLAYING and starts progress polling.
     */
    override fun onPlaying() {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(rid, RequestScopedPlayEvent.StateChanged(rid, PlayState.PLAYING))
                return@post
            }
            // 已暂停、已按锁存错误收口为暂停或源已失败时，不把状态翻回 PLAYING
            if (player._state == PlayState.PAUSED ||
                player.settlePausedFromLatchedError(rid, "playing") ||
                player.ignoredAfterSourceFailing(rid, "playing")
            ) {
                return@post
            }
            // Stall length is only measured when leaving BUFFERING, because bufferingStartTimeMs
            // is only meaningful then.
            if (player._state == PlayState.BUFFERING) {
                val duration = SystemClock.elapsedRealtime() - player.bufferingStartTimeMs
                // A zero-length stall is still traced and sent to analytics as buffering end, but
                // is not recorded as stutter.
                if (duration > 0) {
                    player.container.metrics.recordStutter(duration)
                }
                player.container.tracer.log("buffering_end", "duration=${duration}ms")
                player.dispatchAnalytics { it.onBufferingEnd(duration) }
            }
            player.updateState(PlayState.PLAYING, rid)
            // 状态确实变为 PLAYING 才启动进度轮询
            if (player._state == PlayState.PLAYING) {
                player.startProgressUpdates()
            }
        }
    }

    /**
     * Unlike the other callbacks, a stale request is dropped here without a stale event. Outside
     * BUFFERING with a latched pause intent, an engine pause report changes nothing.
     */
    override fun onPaused() {
        player.mainHandler.post {
            // 缓冲中且已锁存暂停意图时，引擎回报暂停即收口为 PAUSED
            if (!player.isCurrent(rid)) {
                return@post
            }
            if (player._state == PlayState.BUFFERING && player.pauseIntentLatched) {
                player.updateState(PlayState.PAUSED, rid)
                player.stopProgressUpdates()
                player.container.tracer.log("buffering_settled_paused")
            }
        }
    }

    /**
     * Emits PREPARED at most once per playback via hasEmittedPrepared. It then decides between
     * staying paused, settling to paused after an error, or auto-starting. Finally it refreshes
     * the high-energy curve.
     */
    override fun onPrepared() {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(rid, RequestScopedPlayEvent.StateChanged(rid, PlayState.PREPARED))
                return@post
            }
            if (player.ignoredAfterSourceFailing(rid, "prepared")) {
                return@post
            }
            player.dispatchAnalytics { it.onPrepared() }
            // ERROR 后若已锁存暂停意图，prepared 不自动起播，保持 PAUSED
            val preparedAfterErrorLatched = player._state == PlayState.ERROR && player.pauseIntentLatched
            // When the player is already PAUSED, the engine is told to pause again and nothing
            // starts playback unless a PREPARED owed from a paused fallback is being paid.
            if (player._state == PlayState.PAUSED) {
                player.currentEngine?.pause()
                // 暂停状态下降级后欠下的 PREPARED 在此补发
                val owedPrepared = player.preparedOwedAfterPausedFallback && !player.hasEmittedPrepared
                // The owed flag is cleared whether or not it was used, so it can be consumed at
                // most once.
                player.preparedOwedAfterPausedFallback = false
                if (owedPrepared) {
                    player.hasEmittedPrepared = true
                    player.updateState(PlayState.PREPARED, rid)
                    // After the owed PREPARED, the pause latch decides between settling back to
                    // PAUSED and resuming into PLAYING with progress polling.
                    if (player.pauseIntentLatched) {
                        if (player._state != PlayState.PAUSED) {
                            player.updateState(PlayState.PAUSED, rid)
                        }
                        player.container.tracer.log("prepared_stay_paused", "after_fallback prepared_emitted")
                    } else {
                        if (player._state != PlayState.PLAYING) {
                            player.updateState(PlayState.PLAYING, rid)
                        }
                        if (player._state == PlayState.PLAYING) {
                            player.startProgressUpdates()
                        }
                        player.container.tracer.log("prepared_resumed_by_listener", "after_fallback")
                    }
                } else {
                    player.container.tracer.log("prepared_stay_paused")
                }
            } else {
                // hasEmittedPrepared stops repeated onPrepared calls from emitting PREPARED a
                // second time.
                if (!player.hasEmittedPrepared) {
                    player.hasEmittedPrepared = true
                    player.updateState(PlayState.PREPARED, rid)
                }
                if (player._state == PlayState.PAUSED) {
                    // 监听器在收到 PREPARED 时已暂停
                    player.container.tracer.log("prepared_paused_by_listener")
                } else if (preparedAfterErrorLatched && player.pauseIntentLatched) {
                    player.currentEngine?.pause()
                    player.updateState(PlayState.PAUSED, rid)
                    player.stopProgressUpdates()
                    player.container.tracer.log("prepared_stay_paused", "from=ERROR pause_intent_latched")
                } else {
                    player.updateState(PlayState.PLAYING, rid)
                    // 状态确实变为 PLAYING 才启动进度轮询
                    if (player._state == PlayState.PLAYING) {
                        player.startProgressUpdates()
                    }
                    player.container.tracer.log("prepared_auto_start")
                }
            }
            // 直播或无时长源清空高能曲线；否则曲线为空时在后台计算
            val preparedDuration = player.currentEngine?.getDuration() ?: 0L
            if (player.isLiveStream || preparedDuration <= 0L) {
                player._highEnergyCurveFlow.value = emptyList()
                return@post
            }
            // The curve is only computed when empty, so repeated prepares do not redo the work. A
            // thrown exception or an empty result leaves the flow unchanged, and a non-empty
            // result is written back on Main.
            if (player._highEnergyCurveFlow.value.isEmpty()) {
                player.playerScope.launch(Dispatchers.Default) {
                    val curve = runCatching { player.runHighEnergyAnalysis(preparedDuration) }.getOrNull()
                    if (curve.isNullOrEmpty()) return@launch
                    withContext(Dispatchers.Main) {
                        player._highEnergyCurveFlow.value = curve
                    }
                }
            }
        }
    }

    /**
     * Stale requests get both a COMPLETED state event and a Completed event.
     */
    override fun onCompleted() {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(
                    rid,
                    RequestScopedPlayEvent.StateChanged(rid, PlayState.COMPLETED),
                    RequestScopedPlayEvent.Completed(rid)
                )
                return@post
            }
            if (player.ignoredAfterSourceFailing(rid, "completed")) {
                return@post
            }
            player.stopProgressUpdates()
            // Looping restarts from position 0 and skips the COMPLETED state, SUCCESS metrics, the
            // tail guard and all completion events.
            if (player.isLoopEnabled) {
                player.seekTo(0)
                player.resume()
                player.container.tracer.log("looping")
            } else {
                player.updateState(PlayState.COMPLETED, rid)
                player.container.tracer.log("completed")
                player.reportMetrics("SUCCESS")
                player.tailLostGuard.onCompleted()
                val event = RequestScopedPlayEvent.Completed(rid)
                player._requestEvents.tryEmit(event)
                // Every listener gets the request-scoped event whatever the request. Only the
                // active request also triggers the global onCompleted callback below.
                player.listeners.forEach { player.emitRequestScoped(it, event) }
                // 只有当前活跃请求才回调全局监听器
                if (rid == player._activeRequestId) {
                    player.listeners.forEach { it.onCompleted() }
                }
                player.dispatchAnalytics { it.onCompleted() }
            }
        }
    }

    /**
     * Runs on the engine's calling thread. The request event and each listener's
     * onVideoSizeChanged fire even for a non-current request, unless that request has been
     * terminated.
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {
        // 已终止的请求不再分发尺寸变化（NONE 除外）
        if (rid == player.terminatedRequestId && rid != PlaybackRequestId.NONE) {
            return
        }

        val event = RequestScopedPlayEvent.VideoSizeChanged(rid, width, height)
        player._requestEvents.tryEmit(event)
        player.listeners.forEach { it.onVideoSizeChanged(rid, width, height) }
        // The size flow, analytics and surface controller only follow the current request. Surface
        // work is forced onto the main thread.
        if (player.isCurrent(rid)) {
            player._videoSizeFlow.value = Pair(width, height)
            player.dispatchAnalytics { it.onVideoSizeChanged(width, height) }
            player.ensureMainThread {
                player.surfaceController.onVideoSizeChanged(width, height)
            }
        }
    }

    /**
     * Checks run in a fixed order: stale, looping tail loss, credential hold, dead ticket, unmute,
     * codec switch, fallback, then the final report. Each early return skips every later step.
     */
    override fun onError(code: Int, message: String) {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(
                    rid,
                    RequestScopedPlayEvent.StateChanged(rid, PlayState.ERROR),
                    RequestScopedPlayEvent.Error(rid, GarlenexError.PlaybackFailed(message, engineErrorCode = code, engineName = engineType.name))
                )
                return@post
            }
            // 循环播放时尾段不可用：直接回到开头继续播放
            if (player.isLoopEnabled && message == "Source error: tail segments unavailable") {
                player.stopProgressUpdates()
                player.seekTo(0)
                player.resume()
                player.container.tracer.log("looping_tail_lost")
                return@post
            }
            // MAO 凭证保持：只上报证书错误，不改变播放状态
            if (GarlenexPlayer.isMaoCredentialHold(player.container.fallbackManager.currentEngineType, code)) {
                player.container.tracer.log("engine_credential_hold", "code=$code, msg=$message")
                val error = GarlenexError.PlaybackFailed(
                    message = message,
                    isCertificateError = true
                )
                val event = RequestScopedPlayEvent.Error(rid, error)
                player._requestEvents.tryEmit(event)
                player.listeners.forEach { player.emitRequestScoped(it, event) }
                if (rid == player._activeRequestId) {
                    player.listeners.forEach { it.onError(error) }
                }
                return@post
            }
            // 票据已失效的请求：后续引擎错误只记录，不再处理
            if (rid == player.cloudVodTicketDeadRid) {
                player.container.tracer.log(
                    "engine_error_after_ticket_dead",
                    "code=$code, msg=$message"
                )
                return@post
            }
            // 引擎报错：取消恢复静音任务并解除静音
            player.unmuteJob?.cancel()
            player.unmuteJob = null
            player.currentEngine?.mute(false)

            // 降级切换期间忽略残留错误
            if (player._isCodecSwitching) {
                player.container.tracer.log("engine_error_suppressed", "code=$code, msg=$message (codec switching in progress)")
                return@post
            }

            player.container.tracer.log("engine_error", "code=$code, msg=$message, engine=${player.currentEngineType.name}")

            // 已触发引擎降级则不再上报错误
            if (player.container.fallbackManager.onError(code, message)) {
                player.container.tracer.log("engine_fallback", "triggered by error code=$code")
                return@post
            }

            // 记住因源失败而无法降级的请求
            if (player.container.fallbackManager.lastNoFallbackReason == "source_failing") {
                player.sourceFailingErrorRid = rid
            }

            val isTailLost = message == "Source error: tail segments unavailable"
            // Audio-only requests do not feed the tail-lost guard.
            if (isTailLost && !player.audioOnlyThisRequest) {
                player.tailLostGuard.onTailLost(player.tailLostRoomThisRequest)
            }

            // The fallback manager's reason takes priority. Without one, a lost tail is marked
            // "tail_lost", and any other error gets null.
            val reason = player.container.fallbackManager.lastNoFallbackReason
                ?: if (isTailLost) "tail_lost" else null
            val noFallback = reason
            val markedMessage = GarlenexError.withNoFallbackMark(message, noFallback)
            // State moves to ERROR and FAILED metrics are reported before any error event goes
            // out.
            player.updateState(PlayState.ERROR, rid)
            player.reportMetrics("FAILED", code, message)

            // The net-lost decision uses fallbackManager's current engine type, while the
            // PlaybackFailed branch names the listener's own engineType.
            val error = if (GarlenexPlayer.isMaoNetLostTerminal(
                    engine = player.container.fallbackManager.currentEngineType,
                    errorCode = code,
                    reportedNetLostTerminal = player.container.fallbackManager.isCurrentEngineNetLostTerminalReported
                )
            ) {
                GarlenexError.NetworkLost(
                    GarlenexError.withNoFallbackMark(
                        "断网等网超时（MAO -9013 netLost）",
                        "network"
                    )
                )
            } else {
                GarlenexError.PlaybackFailed(markedMessage, engineErrorCode = code, engineName = engineType.name)
            }
            val event = RequestScopedPlayEvent.Error(rid, error)
            player._requestEvents.tryEmit(event)
            player.listeners.forEach { player.emitRequestScoped(it, event) }
            // 只有当前活跃请求才回调全局监听器
            if (rid == player._activeRequestId) {
                player.listeners.forEach { it.onError(error) }
            }
            player.dispatchAnalytics { it.onError(error) }
        }
    }

    /**
     * Not posted, so listeners get onHasVideoChanged on the engine's calling thread.
     */
    override fun onHasVideoChanged(hasVideo: Boolean) {
        // 忽略非当前请求的延迟回调
        if (!player.isCurrent(rid)) return

        Log.i("GarlenexPlayer", "HASVIDEO value=$hasVideo engine=${player.currentEngineType.name}")
        player.container.tracer.log("has_video", "value=$hasVideo engine=${player.currentEngineType.name}")

        player.listeners.forEach { it.onHasVideoChanged(hasVideo) }
    }

    override fun onFirstFrameRendered() {
        player.mainHandler.post {
            if (!player.isCurrent(rid)) {
                player.emitStale(rid, RequestScopedPlayEvent.FirstFrameRendered(rid, SystemClock.elapsedRealtime() - player.playStartTimeMs))
                return@post
            }
            // 追赶静音仍持有静音时保留；否则取消恢复静音任务，开始追赶静音或立即解除静音
            val catchUpActive = catchUpMuteStillOwns(
                player.catchUpMuteJob?.isActive == true,
                player.unmuteJob != null && player.unmuteJob === player.catchUpMuteJob
            )
            if (catchUpActive) {
                player.container.tracer.log("catchup_mute_keep", "dup_first_frame")
            } else {
                player.unmuteJob?.cancel()
                player.unmuteJob = null
                if (!player.startCatchUpMuteIfBehind()) {
                    player.currentEngine?.mute(false)
                }
            }
            // TTFF 埋点：首帧耗时、源 URL 与协议类型
            val ttffMs = SystemClock.elapsedRealtime() - player.playStartTimeMs
            // Any URL that does not end in .m3u8 is logged as mp4.
            val routeType = if (player.currentUrl.endsWith(".m3u8")) "hls" else "mp4"
            Log.i("MaoTTFF", "TTFF_MS=$ttffMs source=${player.currentUrl} type=$routeType")
            // A pending path change is resolved using the time elapsed since it was requested.
            player.pendingPathChange?.let { p ->
                player.resolvePathChange(SystemClock.elapsedRealtime() - p.atMs)
            }
            // 仅首次首帧记录指标、渲染路径日志
            if (!player.firstFrameNotified) {
                player.firstFrameNotified = true
                player.latchSceneAtFirstFrame()
                player.setStreamHdr(
                    hdr = player.currentEngine?.isVideoHdr() == true,
                    reason = "hdr"
                )
                player._isDolbyEnabledFlow.value = player.currentEngine?.isDolbyEnabled() == true
                player.container.metrics.recordFirstFrame(ttffMs)
                player.container.tracer.log("first_frame", "elapsed=${ttffMs}ms, hdr=${player.surfaceController.boundSurfaceView?.isCurrentStreamHdr()}")
                player.container.fallbackManager.onFirstFrameRendered()
                player.logRenderPath("firstFrame", true)
            }
            // Unlike the metrics above, these events fire on every first-frame callback,
            // duplicates included.
            val event = RequestScopedPlayEvent.FirstFrameRendered(rid, ttffMs)
            player._requestEvents.tryEmit(event)
            player.listeners.forEach { player.emitRequestScoped(it, event) }
            // 只有当前活跃请求才回调全局监听器
            if (rid == player._activeRequestId) {
                player.listeners.forEach { it.onFirstFrameRendered(ttffMs) }
            }
            player.dispatchAnalytics { it.onFirstFrameRendered(ttffMs) }
        }
    }

    /**
     * Runs on the calling thread and does nothing for a non-current request. The result is always
     * traced, whether or not direct output is withdrawn.
     */
    override fun onSurfaceRebuildNoFrame(ms: Long) {
        if (player.isCurrent(rid)) {
            val hasDirect = player.surfaceController.directSurfaceForCapture() != null
            val directVisible = player.directOutSurfaceVisible()
            player.container.tracer.log(
                "surface_rebuild",
                "result=no_frame ms=$ms direct=$hasDirect visible=$directVisible"
            )
            // 直出面存在且可见时，重建后无帧则撤离直出
            if (hasDirect && directVisible) {
                player.withdrawDirectOut("rebuild_no_frame")
            }
        }
    }

    /**
     * from and to are the same engine because the switch stays inside the current engine. A
     * missing engine reports position 0.
     */
    override fun onSoftwareDecodeSwitched(
        reason: SoftwareDecodeSwitch.Reason,
        detail: String?,
    ) {
        if (!player.isCurrent(rid)) return
        val engine = player.currentEngineType
        player.reportSoftwareDecodeSwitch(
            from = engine,
            to = engine,
            reason = reason,
            mediaPositionUs = player.currentEngine?.getCurrentPosition() ?: 0L,
            detail = detail,
        )
    }

    /**
     * Only flags the playback and logs it. The render path shown in the log is whatever
     * renderPathDecision currently returns.
     */
    override fun onDecoderRenderPathDenied(decoderName: String) {
        if (!player.isCurrent(rid)) return
        player.decoderDeniedThisPlayback = true
        player.container.tracer.log("decoder_deny", "name=$decoderName action=rebuild")
        Log.i("GarlenexPlayer", "RENDERPATH decoder_deny name=$decoderName action=rebuild (stay ${player.renderPathDecision().first})")
    }

    /**
     * Only the current request forwards decode lag to listeners.
     */
    override fun onDecodeLagging(droppedFrames: Int, maxRatio: Float) {
        if (player.isCurrent(rid)) {
            player.listeners.forEach { it.onDecodeLagging(droppedFrames, maxRatio) }
        }
    }

    override fun onPresentStalled(
        isFirst: Boolean,
        pendingFrames: Int,
        ageMs: Long,
        isSecure: Boolean,
    ) {
        if (!player.isCurrent(rid)) return
        val hasDirect = player.surfaceController.directSurfaceForCapture() != null
        val visible = player.directOutSurfaceVisible()
        // presentStallWithdrawsDirect decides the outcome from four inputs: a direct surface
        // exists, it is visible, direct output already failed in this playback, and the content is
        // secure. The decision is traced before any action.
        val withdraw =
            GarlenexPlayer.presentStallWithdrawsDirect(hasDirect, visible, player.directOutFailedThisPlayback, isSecure)
        player.container.tracer.log(
            "present_stalled",
            "first=$isFirst pending=$pendingFrames ageMs=$ageMs direct=$hasDirect visible=$visible secure=$isSecure withdraw=$withdraw"
        )
        if (withdraw) player.withdrawDirectOut("no_present_fast")
    }

    /**
     * Any codec error on direct output withdraws it.
     */
    override fun onDirectOutCodecError(message: String) {
        if (!player.isCurrent(rid)) return
        player.container.tracer.log("direct_codec_error", "msg=$message")
        player.withdrawDirectOut("codec_error_direct")
    }

    /**
     * Surface handling is moved onto the main thread.
     */
    override fun onVideoAttrsChanged() {
        if (!player.isCurrent(rid)) return
        player.ensureMainThread {
            player.surfaceController.onVideoAttrsChanged()
        }
    }

    /**
     * Resolves a pending path change with the engine-reported present time, not the time measured
     * since the request.
     */
    override fun onSurfaceSwapFirstPresent(ms: Long) {
        if (!player.isCurrent(rid)) return
        player.container.tracer.log("surface_swap_present", "ms=$ms")
        player.resolvePathChange(ms)
    }

    /**
     * Direct output is withdrawn even when the engine reports that it recovered.
     */
    override fun onSurfaceSwitchFailed(recovered: Boolean) {
        if (!player.isCurrent(rid)) return
        player.container.tracer.log("surface_switch_failed", "recovered=$recovered")
        player.withdrawDirectOut("surface_swap_failed")
    }

    /**
     * The applied speed is stored in currentOption so that later reads of the option reflect the
     * clamp, not the requested speed.
     */
    override fun onSpeedClamped(requested: Float, applied: Float, reason: String) {
        if (!player.isCurrent(rid)) return
        player.currentOption = player.currentOption.withPlaybackSpeed(applied)
        player.container.tracer.log("speed_clamped", "requested=$requested applied=$applied reason=$reason")
        player.listeners.forEach { it.onSpeedClamped(requested, applied, reason) }
    }
}
