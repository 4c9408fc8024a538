package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.feature.videoplayer.data.DecodeLagSignal
import com.yy.myuko.feature.videoplayer.data.SpeedClampSignal
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoEngine
import com.garlenex.player.engine.mao.MaoPlayerNative
import com.garlenex.player.internal.IjkBridge
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

/**
 * Garlenex 播放内核 ([GarlenexPlayer]) 到 [AbstractMediampPlayer] 的适配层。
 */
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
    PlayerAudioTrackAware,
    PlayerErrorKindAware,
    PlayerErrorDetailsAware,
    PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware,
    PlaybackSourceRewriter,
    PlayerCredentialRefreshAware,
    PlayerSeamlessQualitySwitchAware,
    SingleStartupRoundAware,
    SlowBlockRepeatAware,
    TailPrefetchPhaseAware,
    SeekConfirmationPlayer,
    SoftwareDecodeFallbackPlayer,
    StartupSpeedHoldPlayer,
    SoftwareDecodeSwitchAware,
    SegmentStallAware {

    internal var attachedVideoViewCount = 0
    private var bufferAheadZeroLogs = 0
    internal var enginePinnedByFallback = false
    internal var firstFrameStallJob: Job? = null
    private var lastBufferAheadUnreported = false
    private var lastBufferEstimateMs: Long? = null
    private var lastBufferTableTag: String? = null
    private val mutableLastError: MutableStateFlow<GarlenexError?>
    private val softDecodePrewarmSlot: SoftDecodePrewarmSlot<SoftDecodePrewarm>
    internal val firstFrameRenderedState: MutableStateFlow<Boolean>
    internal val firstFrameStallWatch: FirstFrameStallWatch
    private val decodeLagFlow: MutableSharedFlow<DecodeLagSignal>
    private val speedClampFlow: MutableSharedFlow<SpeedClampSignal>
    internal val fallbackReportTracker: EngineFallbackReportTracker
    internal val garlenexPlayer: GarlenexPlayer
    internal val networkDiagnostics: ExoPlayerNetworkDiagnostics
    private val playbackSpeed: GarlenexPlaybackSpeed
    private var bufferAheadZeroLoggedAtMs = 0L

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        /** 启动播放的挂起闭包。 */
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    /** 仅对内核撤回原因，回到 Main 上交给 [onKernelWithdrew] 处理。 */
    private fun postKernelWithdrew(reason: String) {
        if (!DirectOutEligibility.isKernelWithdrawal(reason)) return
        /**
         * onKernelWithdrew always runs on Main, whatever thread reported the reason.
         */
        backgroundScope.launch(Dispatchers.Main) {
            onKernelWithdrew(reason)
        }
    }

    /** 把 [effectiveEnginePreference] 映射到 [EngineType]；所选原生内核不可用时回落 AUTO。 */
    private fun preferredEngineType(): EngineType {
        val desired = effectiveEnginePreference()
        val effective = engineTypeFor(
            desired,
            { MaoPlayerNative.isNativeAvailable() },
            {
                // Any Throwable from the IJK probe counts as unavailable, so engine selection
                // yields AUTO instead of failing.
                try {
                    IjkBridge.isNativeAvailable()
                } catch (t: Throwable) {
                    false
                }
            },
        )
        // Both checks only log; the effective type is returned either way.
        if (desired == PreferredEngine.MAO && effective == EngineType.AUTO) {
            Logger.w { "GarlenexPlayer forced_mao_unavailable: fall back to auto player=${hashCode()}" }
        }
        if (desired == PreferredEngine.IJK && effective == EngineType.AUTO) {
            Logger.i { "GarlenexPlayer reason=ijk_unavailable_fallback_auto player=${hashCode()}" }
        }
        return effective
    }

    /** 软解预热到期：仍持有该预热时丢弃它。 */
    private fun prewarmSoftwareDecodeTtl(prewarm: SoftDecodePrewarm) {
        softDecodePrewarmSlot.discardIfHolding(prewarm, "ttl")
    }

    /**
     * 解码跟不上（仅 MAO 引擎）：记一条日志并经 [decodeLagFlow] 发出信号。
     */
    private fun publishDecodeLagging(dropRatePct: Int, speed: Float) {
        // Lag reports from engines other than MAO are dropped.
        if (garlenexPlayer.activeEngine != EngineType.MAO) return
        Logger.i { "GarlenexPlayer event=decode_lagging dropRatePct=$dropRatePct speed=$speed" }
        // tryEmit never suspends, so the signal can be lost when the flow has no buffer room.
        decodeLagFlow.tryEmit(DecodeLagSignal(dropRatePct, speed))
    }

    private fun publishError(error: GarlenexError, force: Boolean = false) {
        publishErrorForRequest(
            error,
            garlenexPlayer.activeRequestId?.value,
            force,
        )
    }

    /**
     * MAO 卡顿边沿：记日志并把缓冲变化报给 [networkDiagnostics]。
     */
    private fun publishMaoStallEdge(buffering: Boolean) {
        Logger.i {
            "GarlenexPlayer event=mao_stall_edge buffering=$buffering threshold_ms=${MaoStallEdgeSwitch.thresholdMs} pos_ms=${currentPositionMillis.value}"
        }
        networkDiagnostics.bufferingChanged(
            buffering,
            bufferAheadMsNow(),
            null,
            true,
        )
    }

    /**
     * 网络错误：不换引擎，停下播放并发布错误。
     */
    private fun publishNetworkErrorKeepEngine(error: GarlenexError) {
        Logger.w {
            "GarlenexPlayer event=net_error_keep_engine code=${error.code} message=${error.message} engine=${garlenexPlayer.activeEngine} rendered=${firstFrameRenderedState.value}"
        }
        // The stall job is cancelled and the watch marked fired before pausing, so no first-frame
        // stall handling follows this error.
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(error, force = true)
    }

    /** 离线且无可回落来源：停下播放并发布 [GarlenexError.NetworkUnreachable]（已发布过则跳过）。 */
    private fun publishOfflineWait(reason: String) {
        // Repeated offline reports while already in ERROR with NetworkUnreachable do nothing, so
        // pause and publish run once per outage.
        if (playbackState.value == PlaybackState.ERROR &&
            mutableLastError.value == GarlenexError.NetworkUnreachable
        ) {
            return
        }
        Logger.w { "GarlenexPlayer event=offline_no_fallback ${reason} engine=${garlenexPlayer.activeEngine}" }
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(GarlenexError.NetworkUnreachable, force = true)
    }

    /**
     * 内核夹速：记日志、按实际倍速同步 [playbackSpeed] 并发出 [SpeedClampSignal]。
     */
    private fun publishSpeedClamped(requestedSpeed: Float, appliedSpeed: Float, reason: String) {
        Logger.i {
            "GarlenexPlayer event=speed_clamped requested=$requestedSpeed applied=$appliedSpeed reason=$reason engine=${garlenexPlayer.activeEngine}"
        }
        // playbackSpeed is synced before the signal goes out, so collectors already see the
        // applied speed.
        playbackSpeed.syncFromEngine(appliedSpeed)
        speedClampFlow.tryEmit(
            SpeedClampSignal(
                requestedSpeed,
                appliedSpeed,
                reason,
            ),
        )
    }

    /**
     * 换引擎后仍未出首帧，且所有网关都没拿到媒体字节：不再重试，
     * 直接以 [GarlenexError.NetworkTimeout] 发布错误。
     */
    private fun publishZeroMediaFallbackStall(fromType: EngineType, toType: EngineType, reason: String) {
        // Does nothing once a frame has rendered or an error is already shown, so the error is
        // published at most once here.
        if (firstFrameRenderedState.value || playbackState.value == PlaybackState.ERROR) return
        // Any media bytes on any session gateway mean the source answered. Only a total of zero
        // across all gateways leads to the timeout error.
        if (sessionGateways().any { it.kernelMediaBytes > 0L }) return
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        val message = "first_frame_stall: zero media after fallback from=${fromType.name.lowercase()} to=${toType.name.lowercase()} reason=$reason"
        Logger.w { "GarlenexPlayer event=fallback_zero_media $message" }
        fallbackReportTracker.onStallWithoutFallback(
            garlenexPlayer.activeEngine?.name?.lowercase(),
            fallbackPositionMs(),
            enginePinnedByFallback,
            attachedVideoViewCount > 0 && hasActiveForegroundMount(),
        )
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(GarlenexError.NetworkTimeout(message), force = true)
    }

    /**
     * 优先用引擎上报的缓冲时长；未上报时用已缓冲位置减当前位置估算（不小于 0），
     * 播放或缓冲中限频记一条日志。
     */
    private fun readBufferAheadMs(): Long {
        val engineMs = garlenexPlayer.bufferDurationMs
        // The flag is cleared before the early return, so a positive engine report also clears a
        // stale "unreported" mark from an earlier call.
        lastBufferAheadUnreported = false
        if (engineMs > 0L) return engineMs
        val bufferedPosition = garlenexPlayer.bufferedPositionMs
        lastBufferAheadUnreported = isBufferAheadUnreported(engineMs, bufferedPosition)
        val positionMs = garlenexPlayer.currentPosition
        // Clamped so a buffered position behind the playhead reads as zero. For example, buffered
        // 12_000 ms at position 15_000 ms gives 0, not -3_000.
        val fallbackMs = (bufferedPosition - positionMs).coerceAtLeast(0L)
        val state = garlenexPlayer.stateFlow.value
        if (state == PlayState.PLAYING || state == PlayState.BUFFERING) {
            // uptimeMillis is monotonic, so wall-clock changes do not affect the spacing.
            val now = SystemClock.uptimeMillis()
            // At most 15 of these lines per player, at least 10_000 ms apart. bufferAheadZeroLogs
            // is only incremented here.
            if (bufferAheadZeroLogs < 15 && now - bufferAheadZeroLoggedAtMs >= 10_000L) {
                bufferAheadZeroLogs += 1
                bufferAheadZeroLoggedAtMs = now
                val source = if (fallbackMs > 0) "position" else "none"
                Logger.i { "GarlenexPlayer buffer_ahead src=$source engine_ms=$engineMs buffered_pos_ms=$bufferedPosition cur_ms=$positionMs pos_ms=$fallbackMs est_ms=${lastBufferEstimateMs ?: "-"} est_tbl=${lastBufferTableTag ?: "-"} state=$state" }
            }
        }
        return fallbackMs
    }

    /**
     * Looks up `MaoEngine.readCachedUrl` by reflection; null when the method is not available.
     */
    private fun readKernelCachedUrlCallDelegate(): ((String, String?, Long) -> ByteArray?)? {
        // A missing method (NoSuchMethodException) becomes null here.
        val method = runCatching {
            MaoEngine::class.java.getMethod(
                "readCachedUrl",
                *READ_KERNEL_CACHED_URL_PARAMS,
            )
        }.getOrNull() ?: return null
        return { url, fileId, minimumSizeBytes ->
            method.invoke(null, url, fileId, minimumSizeBytes) as? ByteArray
        }
    }

    /**
     * 读取本地清单 URL（HTTP，3 秒超时，上限 2 MiB）；非 200、超限或出错时返回 null。
     */
    private fun readLocalManifest(url: String): String? {
        return runCatching {
            // A non-HTTP URL fails this cast, and runCatching turns that into null, the same as a
            // timeout or I/O error.
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 3_000
            }
            try {
                // This `return null` leaves readLocalManifest itself, not just the runCatching
                // block; the finally block still disconnects on the way out.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Checked before writing, so the read stops as soon as the total would
                        // pass 2 MiB (2,097,152 bytes). A body of exactly that size is still
                        // accepted.
                        if (output.size() + read > 2 * 1024 * 1024) return null
                        output.write(chunk, 0, read)
                    }
                    // The body is always decoded as UTF-8, whatever charset the server declares.
                    output.toString(Charsets.UTF_8.name())
                }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

}
