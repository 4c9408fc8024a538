package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.garlenex.player.PlayState
import com.garlenex.player.PlaybackFrameStats
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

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
    internal val garlenexPlayer = GarlenexPlayer()
    internal val kernelReleaseGate = KernelReleaseGate()
    /**
     * Up to 4 stale errors are buffered for slow collectors; tryEmit drops anything beyond that
     * instead of suspending the hold coroutine.
     */
    private val mutableStaleRequestErrors =
        MutableSharedFlow<StaleRequestError>(extraBufferCapacity = 4)

    /**
     * 自适应 tick 协程：由 [startAdaptiveTick] 在 [backgroundScope] 中启动，
     * 每 1s 跑一次 [AdaptiveRenderController.onTick]。主开关关闭时
     * [startAdaptiveTick] 不启动 tick 协程。
     */
    private var adaptiveTickJob: Job? = null

    private var heldError: GarlenexError? = null

    private var credentialHoldMark: Long? = null
    private var heldErrorJob: Job? = null
    private var requestQualityLabel: String? = null
    class HeldErrorOwner(val qualityLabel: String, val firstFrameRendered: Boolean)

    internal val fallbackGuard = EngineFallbackGuard()

    private var heldErrorOwner: HeldErrorOwner? = null
    internal val firstFrameRenderedState = MutableStateFlow(false)

    /**
     * 测试用模拟值：为 "novideo" 或 "nofirstframe" 时 [speedHoldFirstFrame] 视为未出画；
     * 为 "novideo" 时 [speedHoldNoVideo] 视为无画面。
     */
    override var speedHoldSim: String? = null

    /**
     * Either simulated value forces "no first frame" even after a real frame was rendered.
     */
    private fun speedHoldFirstFrame(): Boolean =
        speedHoldSim != "novideo" &&
            speedHoldSim != "nofirstframe" &&
            firstFrameRenderedState.value

    private fun speedHoldNoVideo(): Boolean =
        speedHoldSim == "novideo" || kernelReportsNoVideo()

    // 软解预热被释放时记录原因与存活时长，并在主线程外关闭其网关。
    private fun releaseSoftDecodePrewarm(prewarm: SoftDecodePrewarm, reason: String) {
        logger.i {
            "GarlenexPlayer event=soft_decode_prewarm_release reason=$reason ageMs=" +
                (SystemClock.elapsedRealtime() - prewarm.atElapsedMs)
        }
        closeGatewaysOffMain(listOf(prewarm.gateway))
    }

    // 经 kernelReleaseGate 读取内核帧统计，内核已释放时返回 null。
    private fun readSplitPathFrameStats(): SplitPathFrameStats? {
        val stats: PlaybackFrameStats? = kernelReleaseGate.read { garlenexPlayer.playbackFrameStats() }
        return stats?.toSplitPathFrameStats()
    }

    internal fun startAdaptiveTick() {
        // Prevents a second tick loop from running beside an active one.
        if (adaptiveTickJob?.isActive == true) return
        if (!isAdaptiveOn()) return
        adaptiveTickJob = backgroundScope.launch(Dispatchers.Main) {
            // 首 tick 延后一个间隔。
            delay(1000L)
            while (true) {
                // A failing tick is logged and the loop keeps its 1 s cadence.
                runCatching {
                    adaptiveController.onTick()
                }.onFailure { e ->
                    logger.w { "GarlenexPlayer adaptive_tick_failed ${e::class.simpleName}" }
                }
                delay(1000L)
            }
        }
    }

    private fun startErrorHold() {
        // A second call while a hold is pending does not restart or extend the 2.5 s timer; later
        // errors are judged when the first hold expires.
        if (heldErrorJob?.isActive == true) return
        heldErrorJob = backgroundScope.launch(Dispatchers.Main) {
            delay(2500L)
            // 挂起期内若有凭证续期，等待续期结束后再处理被挂起的错误。
            awaitSourceRenewalForCredentialHold()
            // Cleared before the checks below so a new hold can start even when this one ends
            // early by returning.
            heldErrorJob = null
            credentialHoldMark = null
            // 引擎降级接手时吞掉错误，不再上报。
            if (!fallbackGuard.onHoldExpired()) return@launch
            val errorToReport = heldError
            val owner = heldErrorOwner
            // Held state is taken and cleared in one step, so each held error is reported at most
            // once.
            heldError = null
            heldErrorOwner = null
            // 错误属于已被取代的请求：作为过期错误单独发出，不影响当前播放。
            if (
                errorToReport != null &&
                owner != null &&
                owner.qualityLabel != requestQualityLabel
            ) {
                logger.w {
                    "GarlenexPlayer held error belongs to a superseded request, reported as stale: " +
                        "code=${errorToReport.code} message=${errorToReport.message} " +
                        "owner=${owner.qualityLabel} ownerRendered=${owner.firstFrameRendered} " +
                        "current=$requestQualityLabel"
                }
                mutableStaleRequestErrors.tryEmit(
                    StaleRequestError(
                        errorToReport.message,
                        errorToReport.toPlayerErrorKind(),
                        owner.qualityLabel,
                        owner.firstFrameRendered,
                    ),
                )
                return@launch
            }
            logger.w { "GarlenexPlayer held error not recovered by engine fallback, publishing" }
            updateBufferingState(PlayState.ERROR)
            if (errorToReport != null) {
                publishError(errorToReport)
            } else {
                playbackState.value = PlaybackState.ERROR
                syncNoisyPauser()
            }
        }
    }

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    companion object {
        val logger = Logger.withTag("GarlenexPlayer")
    }
}
