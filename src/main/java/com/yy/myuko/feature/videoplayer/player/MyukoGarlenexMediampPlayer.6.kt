package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord
import com.yy.myuko.feature.videoplayer.data.ScreenTransitionHolds
import com.garlenex.player.DeviceClass
import com.garlenex.player.engine.EngineFallbackManager
import com.garlenex.player.engine.EngineSelector
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val context: Context,
    private val enginePreference: () -> PreferredEngine,
    private val directOutEnabled: () -> Boolean,
    private val directOutDenyRules: () -> String?,
    private val directOutAllowModels: () -> String?,
    private val directOutAllowSocs: () -> String?,
    private val directOutDefault: () -> DirectOutDefaultPolicy,
    private val directOutRolloutPct: () -> Int,
    private val directOutDeviceId: () -> String,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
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

    internal var playbackGateway: GarlenexPlaybackGateway? = null

    private var preparedSwitchGateway: PreparedSwitchGateway? = null

    private var deadGatewayHeld: Boolean = false

    @Volatile
    private var sampledBufferAheadMs: Long? = null

    private val fallbackRecordFlow = MutableSharedFlow<EngineFallbackRecord>()

    private val unmountedFallbacks = UnmountedFallbackBuffer()

    private val softwareDecodeSwitchRelay = SoftwareDecodeSwitchRelay()

    private val segmentStallFlow = MutableSharedFlow<SegmentStall>()

    /**
     * A debug override, when present, takes precedence over the caller's preference.
     */
    private fun effectiveEnginePreference(): PreferredEngine =
        debugEngineOverride() ?: enginePreference()

    private fun emitSoftwareDecodeSwitch(event: SoftwareDecodeSwitch) {
        Logger.i { "GarlenexPlayer event=soft_decode_switched source=${event.source} reason=${event.reason}" }
        softwareDecodeSwitchRelay.emit(event)
    }

    /**
     * Computed once per player, since the build properties do not change at runtime.
     */
    private val directOutSocList: List<String> by lazy { computeDirectOutSocList() }

    private val directOutSocLabel: String? by lazy { computeDirectOutSocLabel(directOutSocList) }

    internal val directOutHealth: DirectOutHealthStore by lazy { DirectOutHealthStore(context) }

    private val directFallbackOnce: DirectFallbackOnce by lazy {
        DirectFallbackOnce { directOutHealth.onFallback() }
    }

    private val screenTransitionHolds: ScreenTransitionHolds = ScreenTransitionHolds()

    private fun endScreenTransition() {
        // The surface is reported visible only when end() reports that the transition actually
        // finished.
        if (screenTransitionHolds.end()) {
            Logger.i { "GarlenexPlayer screen_transition end" }
            reportSurfaceVisible()
        }
    }

    private fun decideDirectOut(): DirectOutDecision {
        val traits = currentDirectOutDeviceTraits()
        // When legacyOff is set, the low-tier flag, the SoC list and the remote allow-list are all
        // forced off, so none of the device-specific inputs can affect the decision.
        val legacyOff = PlayerDebugProperties.readLong(
            context,
            "",
        ) > 0L
        // Each caller-supplied provider is wrapped in runCatching. A throwing provider falls back
        // to disabled, no deny rules, LEGACY, 0% rollout or an empty device id instead of aborting
        // the decision.
        val input = DirectOutDecisionInput(
            runCatching { directOutEnabled() }.getOrDefault(false),
            PlayerDebugProperties.readLong(
                context,
                "",
            ) > 0L,
            RenderModeStore.state.value?.override,
            traits,
            directOutHealth.isDenied(),
            runCatching { directOutDenyRules() }.getOrNull(),
            runCatching { directOutDefault() }.getOrDefault(DirectOutDefaultPolicy.LEGACY),
            runCatching { directOutRolloutPct() }.getOrDefault(0),
            runCatching { directOutDeviceId() }.getOrDefault(""),
            !legacyOff && isEngineLowTier(),
            if (legacyOff) emptyList() else directOutSocs(),
            PlayerDebugProperties.readLong(
                context,
                "",
            ) > 0L,
            !legacyOff && runCatching {
                DirectOutEligibility.isRemoteAllowed(
                    directOutAllowModels(),
                    directOutAllowSocs(),
                    traits.model,
                    traits.socs,
                )
            }.getOrDefault(false),
        )
        val decision = DirectOutDecision.decide(input)
        Logger.i {
            "GarlenexPlayer direct_out decide src=${decision.defaultSource ?: "-"} " +
                "reason=${decision.reason ?: "-"} user=${input.userMode ?: "auto"} " +
                "default=${input.defaultPolicy} rollout=${input.rolloutPct} " +
                "legacy_off=${if (legacyOff) 1 else 0} " +
                "remote_allow=${if (input.remoteAllowed) 1 else 0} " +
                "low=${if (input.isLowTier) 1 else 0} force=${if (input.debugForce) 1 else 0}"
        }
        return decision
    }

    private fun directOutSocs(): List<String> = directOutSocList

    private fun computeDirectOutSocList(): List<String> {
        // Build.SOC_MODEL exists only from API 31 (S). Older devices contribute an empty entry.
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.orEmpty()
        } else {
            ""
        }
        val boardPlatform = PlayerDebugProperties.boardPlatform()
        // Order matters: SoC model, then hardware, then board platform. The label takes the first
        // usable entry in this order.
        return listOf(
            socModel,
            Build.HARDWARE.orEmpty(),
            boardPlatform,
        )
    }

    private fun computeDirectOutSocLabel(socList: List<String>): String? {
        // A weak-GPU match wins. Otherwise the first non-blank entry is trimmed and lowercased,
        // e.g. ["", " Abc ", "def"] gives "abc". All-blank entries give null.
        DirectOutEligibility.matchedWeakGpuSoc(socList)?.let { return it }
        return socList.mapNotNull { soc ->
            soc.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }
        }.firstOrNull()
    }

    private fun engineTierLabel(): String {
        // Each tier lookup is guarded. A failed lookup shows as "?", so "?/?" means both lookups
        // failed.
        val engine = runCatching { EngineSelector.getDeviceTier(context).name.lowercase(Locale.ROOT) }
            .getOrDefault("?")
        val classCache = runCatching { DeviceClass.tier(context).name.lowercase(Locale.ROOT) }
            .getOrNull()
        return "$engine/${classCache ?: "?"}"
    }

    private fun discardPreparedSwitchGateway() {
        // The field is cleared before close(), so the prepared gateway is dropped even if close()
        // throws.
        val prepared = preparedSwitchGateway ?: return
        preparedSwitchGateway = null
        prepared.gateway.close()
    }

    // 回退记录：在屏的直接发出；不在屏且没有挂载的 surface 时先暂存。
    private fun reportFallbackRecord(record: EngineFallbackRecord) {
        Logger.i {
            "GarlenexPlayer engine_fallback id=${record.id} finished=${record.finished} " +
                "onScreen=${record.onScreen} ${record.extra()}"
        }
        // An off-screen record is only logged when a surface is already mounted.
        if (record.onScreen) {
            fallbackRecordFlow.tryEmit(record)
        } else if (surfaceMounts.isEmpty()) {
            unmountedFallbacks.hold(record)
        }
    }

    private fun firstFrameNetSlowVeto(event: EngineFallbackManager.FallbackEvent): String? {
        // A held dead gateway vetoes the fallback before the watch is consulted, so no hint is
        // consumed and no give-up is scheduled.
        if (deadGatewayHeld) return "gateway_dead"
        val veto = firstFrameNetSlowWatch.vetoReason(
            event.reason.name,
            event.fromEngine.name,
            firstFrameRenderedState.value,
        )
        // With no veto from the watch, the upstream-silent give-up check can still turn the result
        // into a veto.
        if (veto == null) {
            if (upstreamSilentGiveUp(event.reason.name, event.fromEngine.name, "veto")) {
                return "upstream_silent:give_up"
            }
            return null
        }
        // 仅用于日志：会话网关累计的内核媒体字节数，没有网关时为 -1。
        val baselineSegmentData = sessionGateways()
            .takeIf { it.isNotEmpty() }
            ?.sumOf { it.kernelMediaBytes }
            ?: -1L
        // A stale veto is renewed and only logged. It takes no hint, schedules no give-up and
        // emits no stall.
        if (!firstFrameNetSlowWatch.lastVetoFresh) {
            Logger.i {
                "GarlenexPlayer event=first_frame_netslow_veto_renew reason=$veto " +
                    "fallbackReason=${event.reason} from=${event.fromEngine} " +
                    "gwBytes=$baselineSegmentData player=${hashCode()}"
            }
            return veto
        }
        // 字节仍在流动的否决不采用网慢信号，也不消费提示。
        val effectiveSignal = firstFrameNetSlowWatch.lastSignal()
            ?.takeUnless { FirstFrameNetSlowWatch.isBytesFlowingVeto(veto) }
        // The hint is consumed only when there is an effective signal, because && short-circuits.
        val hintTaken = effectiveSignal != null && firstFrameNetSlowWatch.takeHint()
        Logger.i {
            "GarlenexPlayer event=first_frame_netslow_veto reason=$veto " +
                "from=${event.fromEngine} to=${event.toEngine} fallbackReason=${event.reason} " +
                "host=${effectiveSignal?.host ?: "-"} " +
                "${effectiveSignal?.segment ?: "-"} " +
                "signalAgeMs=${effectiveSignal?.let { SystemClock.elapsedRealtime() - it.atMs } ?: -1L} " +
                "gwBytes=$baselineSegmentData bytesIdleMs=${
                    sessionGateways().mapNotNull { it.kernelMediaBytesIdleMs }.minOrNull() ?: -1L} " +
                "rendered=${firstFrameRenderedState.value} " +
                "hint=$hintTaken player=${hashCode()}"
        }
        // This runs for every fresh veto, including bytes-flowing ones.
        scheduleUpstreamSilentGiveUp()
        // 取得提示时发出首帧网慢的分段卡顿事件。
        if (hintTaken && effectiveSignal != null) {
            segmentStallFlow.tryEmit(
                SegmentStall(
                    effectiveSignal.host,
                    effectiveSignal.segment,
                    "first_frame_net_slow",
                    SystemClock.elapsedRealtime() - effectiveSignal.atMs,
                    0L,
                    effectiveSignal.kbps,
                    sampledBufferAheadMs,
                ),
            )
        }
        // Bytes-flowing vetoes do not count as a UHD net-slow early timeout.
        if (!FirstFrameNetSlowWatch.isBytesFlowingVeto(veto)) reportUhdNetSlowEarlyTimeout(veto)
        return veto
    }

    class PreparedSwitchGateway(
        val url: String,
        val gateway: GarlenexPlaybackGateway,
        val atElapsedMs: Long,
    )

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    companion object {
        private val Logger: Logger = co.touchlab.kermit.Logger
    }

    private val surfaceMounts = HashMap<Any, SurfaceMount>()

    @Volatile
    private var requestStartPositionMs: Long = 0L

    @Volatile
    private var startupResumeHintMs: Long = 0L

    private fun fallbackPositionMs(
        firstFrameRendered: Boolean = firstFrameRenderedState.value,
    ): Long = EngineFallbackGuard.positionBeforeSwitchMs(
        currentPositionMillis.value,
        firstFrameRendered,
        EngineFallbackGuard.requestedStartPositionMs(
            startupResumeHintMs,
            requestStartPositionMs,
        ),
        pendingSeekTargetMs,
        pendingSeekFromMs,
        if (pendingSeekTargetMs >= 0L) {
            // Time since the pending seek is measured only while a target is set. Otherwise 0 is
            // passed.
            SystemClock.elapsedRealtime() - pendingSeekAtMs
        } else {
            0L
        },
    )

    /**
     * -1 means no seek is pending. Any value of 0 or more is a target position.
     */
    @Volatile
    private var pendingSeekTargetMs: Long = -1L

    @Volatile
    private var pendingSeekFromMs: Long = 0L

    @Volatile
    private var pendingSeekAtMs: Long = 0L

    internal val firstFrameRenderedState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val firstFrameNetSlowWatch: FirstFrameNetSlowWatch = FirstFrameNetSlowWatch(
        clock = { SystemClock.elapsedRealtime() },
        liveProbe = { playbackGateway?.rangeSlowLive() },
    )
}
