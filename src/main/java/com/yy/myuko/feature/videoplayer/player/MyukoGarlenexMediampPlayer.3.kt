package com.yy.myuko.feature.videoplayer.player

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.data.SplitPathStatsSource
import com.garlenex.player.PlayOption
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoPlayerNative
import java.util.HashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.flow.MutableStateFlow

import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer internal constructor(
    private val context: Context,
    private val directOutEnabled: () -> Boolean,
    private val directOutDenyRules: () -> String = { "" },
    private val firstFrameRenderedState: MutableStateFlow<Boolean>,
    private val surfaceMounts: HashMap<Any, SurfaceMount>,
    private val garlenexPlayer: GarlenexPlayer,
    private val playFrameCounts: FrameCountWindow,
    private val splitPathStatsSource: SplitPathStatsSource,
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

    // Decoder-deny patterns last pushed to the kernel.
    @Volatile
    private var lastDecoderDenyPatterns: List<String> = emptyList()
    private var byterangeRouted: Pair<String, UnsupportedByterangeKind>? = null
    private var debugKernelRetryInject: DebugKernelRetryInject? = null

    private var activeStallCapMs: Long? = null
    private var attemptFirstEngine: EngineType? = null
    private var attemptInitFailedTo: EngineType? = null
    private var enginePinnedByFallback: Boolean = false
    private var enginePinnedBySource: Boolean = false
    private var lastRenderedEngine: EngineType? = null
    private var singleRoundEnginePin: Pair<EngineType, EngineType>? = null
    private var singleStartupRoundPinRendered: Boolean = false
    private var singleStartupRoundStallCapMs: Long? = null
    private var singleStartupRoundUri: String? = null

    // Proxy-level frame stats: the play-frame count window paired with the split path's late drops.
    private val adaptiveProxyStats: SplitPathStatsSource = SplitPathStatsSource {
        val frameCounts = playFrameCounts.current() ?: return@SplitPathStatsSource null
        val droppedLate = runCatching { splitPathStatsSource.snapshot()?.droppedLate }.getOrNull() ?: 0L
        // The late-drop count fills two slots of the stats. If the snapshot is absent or throws,
        // it counts as zero drops, and a missing frame-count window makes the whole source return
        // null.
        SplitPathFrameStats(frameCounts.first, null, droppedLate, droppedLate)
    }

    class SurfaceMount(
        val activePage: Boolean,
        val appForeground: Boolean,
        val resumed: Boolean,
    )

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    private fun adaptiveDebugLevel(): Long = PlayerDebugProperties.readLong(context, "")

    // True only when at least one surface mount is registered and none of them is in the app
    // foreground; with no mounts the player is treated as foreground.
    private fun allMountsBackground(): Boolean =
        surfaceMounts.isNotEmpty() && surfaceMounts.values.none { it.appForeground }

    // Recomputes the decoder-deny patterns and pushes them, together with the direct-out kill
    // switch, to the kernel. Failures fall back to no patterns and a disabled direct out.
    private fun applyDecoderDenyPatterns() {
        val patterns = runCatching {
            DirectOutDenyRule.decoderDenyPatterns(directOutDenyRules(), currentDirectOutDeviceTraits())
        }.getOrDefault(emptyList())
        // The patterns are stored even when empty, so a failed rule parse clears patterns from an
        // earlier push.
        lastDecoderDenyPatterns = patterns
        // A throwing kernel call is logged as rules=-1.
        val armed = runCatching {
            garlenexPlayer.setRenderPathRules(DirectOutDenyRule.kernelRulesJson(patterns))
        }.getOrDefault(-1)
        runCatching {
            // If the enabled check throws, direct out counts as disabled and the kill switch is
            // set.
            garlenexPlayer.setRemoteDirectOutKill(!runCatching { directOutEnabled() }.getOrDefault(false))
        }
        Logger.i {
            "GarlenexPlayer direct_out decoder_deny n=${patterns.size} rules=$armed " +
                "patterns=${patterns.joinToString("|").ifEmpty { "-" }}"
        }
    }

    // Applies the process-wide fallback engine pin while the user preference is AUTO.
    private fun applySessionFallbackEngine() {
        // Expiry is checked before reading the pin, so an expired pin is reported and then
        // released instead of applied.
        sessionFallbackPin.checkExpiry()?.let { onSessionFallbackPinExpired(it) }
        val current = sessionFallbackPin.current
        if (current == null) {
            releaseSessionFallbackEngine()
            return
        }
        if (effectiveEnginePreference() == PreferredEngine.AUTO) {
            val settings = garlenexPlayer.settingsManager
            val configuredEngine = settings.enginePreference.value
            // Once this player has pinned the fallback engine, a later call with the same engine
            // only logs. An engine the user configured explicitly is never overridden.
            if (configuredEngine == EngineType.AUTO ||
                enginePinnedByFallback && configuredEngine == current.engine
            ) {
                Logger.i {
                    "GarlenexPlayer engine pinned by process fallback: engine=${current.engine} " +
                        "fallbackReason=${current.reason} player=${hashCode()}"
                }
                if (configuredEngine == EngineType.AUTO) {
                    settings.setEnginePreference(current.engine)
                    enginePinnedByFallback = true
                }
            }
        }
    }

    private fun armDebugKernelRetryInject() {
        // The inject is cleared first, so a zero or negative property value disarms a previously
        // armed retry inject.
        debugKernelRetryInject = null
        DebugKernelRetryInject.parse(PlayerDebugProperties.readLong(context, ""))
            .takeIf { it > 0 }
            ?.let {
                debugKernelRetryInject = DebugKernelRetryInject(it)
                Logger.i {
                    "GarlenexPlayer event=debug_inject_kernel_retry armed times=$it " +
                        "player=${hashCode()}"
                }
            }
    }

    private var playbackGateway: GarlenexPlaybackGateway? = null

    private var lastStartedSourceUri: String? = null

    @Volatile
    private var startupResumeHintMs: Long = 0L
    @Volatile
    private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null
    @Volatile
    private var earlyResumeSeekAccurate: Boolean = false
    @Volatile
    private var pendingStartupResumeHint: Pair<String, Long>? = null
    @Volatile
    private var pendingEarlySeekAllowed: ((Long) -> Boolean)? = null
    @Volatile
    private var pendingEarlySeekAccurate: Boolean = false
    @Volatile
    private var pendingHintDurationMs: Long = 0L

    private fun applyStartupResumeHint(
        sourceUri: String,
        resumeMs: Long,
        earlyResumeSeekAllowed: ((Long) -> Boolean)? = null,
        earlyResumeSeekAccurate: Boolean = false,
        durationMs: Long = 0L,
    ) {
        // A zero or negative resume position is ignored and leaves any earlier pending hint
        // untouched.
        if (resumeMs <= 0L) {
            return
        }
        val gateway = playbackGateway
        // Applied only while the current gateway serves this source and no frame has rendered yet;
        // otherwise the hint is kept pending.
        if (gateway == null || !gateway.servesSource(sourceUri) || firstFrameRenderedState.value) {
            // The hint is keyed by uri so that a later start applies it only to the same source.
            pendingStartupResumeHint = sourceUri to resumeMs
            pendingEarlySeekAllowed = earlyResumeSeekAllowed
            // Accurate early seek is kept only when an allow predicate exists; without one it is
            // always false.
            pendingEarlySeekAccurate = earlyResumeSeekAccurate && earlyResumeSeekAllowed != null
            // A negative duration is stored as 0.
            pendingHintDurationMs = durationMs.coerceAtLeast(0L)
            return
        }
        // Applying the hint consumes any pending one, so it is not applied a second time at a
        // later start.
        pendingStartupResumeHint = null
        pendingEarlySeekAllowed = null
        pendingEarlySeekAccurate = false
        pendingHintDurationMs = 0L
        this.earlyResumeSeekAllowed = earlyResumeSeekAllowed
        this.earlyResumeSeekAccurate = earlyResumeSeekAccurate && earlyResumeSeekAllowed != null
        this.startupResumeHintMs = resumeMs
        // Warm the gateway at the resume point and arm its recovery open budget.
        gateway.warmAt(resumeMs, true)
        gateway.armRecoveryOpenBudget()
        Logger.i { "startup resume hint applied pos=$resumeMs earlySeek=${earlyResumeSeekAllowed != null}" }
        maybeEarlyResumeSeek("hint")
    }

    private fun applySwitchSeekAtStart(optionBuilder: PlayOption.Builder, sourceUri: String) {
        val pendingHint = pendingStartupResumeHint
        val action = EarlyResumeSeekPolicy.switchSeekAtStartMs(
            canForceSoftwareDecode(),
            pendingHint?.first,
            pendingHint?.second ?: 0L,
            sourceUri,
            lastStartedSourceUri,
            mediaProperties.value?.durationMillis ?: 0L,
            pendingEarlySeekAllowed,
        ) ?: return
        optionBuilder.startPosition(action)
        Logger.i { "GarlenexPlayer event=switch_seek_at_start pos=$action" }
    }

    // UHD sources and byterange-routed sources pin the engine to Media3. Otherwise a pin set by a
    // previous source is released back to the preferred engine.
    private fun applyUhdEngine(sourceUri: String): Boolean {
        val settings = garlenexPlayer.settingsManager
        val forceUhd = shouldForceMedia3ForUhd(sourceUri)
        val byterange = byterangeRouted?.takeIf {
            // UHD takes precedence, so byterange routing applies only to the exact uri it was
            // recorded for and only while routing is enabled.
            !forceUhd && it.first == sourceUri && byterangeRouteEnabled()
        }?.second
        if (forceUhd || byterange != null) {
            if (byterange != null) {
                Logger.i {
                    "GarlenexPlayer event=byterange_route kind=${byterange.token} engine=media3 " +
                        "at=start player=${hashCode()}"
                }
            } else {
                Logger.i { "GarlenexPlayer engine forced media3 for uhd source: player=${hashCode()}" }
            }
            // The preference is written only when it differs, but the source pin flag is set
            // either way.
            if (settings.enginePreference.value != EngineType.MEDIA3) settings.setEnginePreference(EngineType.MEDIA3)
            enginePinnedBySource = true
            return true
        }
        if (enginePinnedBySource) {
            enginePinnedBySource = false
            // The preference is reset to the preferred engine here, so any fallback pin is also
            // gone and its flag must drop with it.
            enginePinnedByFallback = false
            settings.setEnginePreference(preferredEngineType())
            Logger.i { "GarlenexPlayer uhd engine pin released: player=${hashCode()}" }
        }
        return false
    }

    // Consumes the pending single startup round once. It only applies to the source it was armed
    // for; on a uri mismatch it is discarded.
    private fun applySingleStartupRound(sourceUri: String) {
        val activeUri = singleStartupRoundUri ?: return
        val activeCap = singleStartupRoundStallCapMs
        val activePinRendered = singleStartupRoundPinRendered
        // The round is cleared before the uri check, so a mismatched round is dropped rather than
        // kept for a later start.
        singleStartupRoundUri = null
        singleStartupRoundStallCapMs = null
        singleStartupRoundPinRendered = false
        if (activeUri != sourceUri) {
            Logger.i { "GarlenexPlayer single startup round skipped: uri mismatch player=${hashCode()}" }
            return
        }
        // The stall cap is adopted only when the uri matches, and it may be null.
        activeStallCapMs = activeCap
        val settings = garlenexPlayer.settingsManager
        val authoredEngine = settings.enginePreference.value
        val failedRoundEngine = singleRoundFailedEngine(attemptFirstEngine, attemptInitFailedTo)
        val startupEngine = startupRoundEngine(
            authoredEngine,
            activePinRendered,
            lastRenderedEngine,
            failedRoundEngine,
        ) { MaoPlayerNative.isNativeAvailable() }
        Logger.i {
            "GarlenexPlayer single_startup_round: engine=${startupEngine ?: authoredEngine} " +
                "stallCapMs=$activeCap pinRendered=$activePinRendered lastRendered=$lastRenderedEngine " +
                "failedRoundEngine=$failedRoundEngine attemptFirst=$attemptFirstEngine " +
                "initFailedTo=$attemptInitFailedTo player=${hashCode()}"
        }
        // A null startup engine leaves the authored preference as it is, and no pin is recorded.
        startupEngine?.let {
            settings.setEnginePreference(it, "single_startup_round_pin")
            // Remembers the pinned engine together with the preference it replaced.
            singleRoundEnginePin = it to authoredEngine
        }
    }

}
