package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.compose.runtime.internal.StabilityInferred
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPath
import com.garlenex.player.PlayOption
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineSelector
import com.garlenex.player.engine.EngineType
import java.net.URI
import java.util.HashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
internal class MyukoGarlenexMediampPlayer(
    context: Context,
    mediaSourceProvider: MediaSourceProvider,
    parentCoroutineContext: CoroutineContext,
    libLoader: GarlenexLibLoader,
    firstFrameStallTimeoutProvider: () -> Long,
    firstFrameNetSlowWatchdogProvider: () -> Long,
    trackSelectionPrefsProvider: () -> TrackSelectionPrefs,
    softwareDecodeForcedProvider: () -> Boolean,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(parentCoroutineContext),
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
    private val fallbackGuard: EngineFallbackGuard
    private val garlenexPlayer: GarlenexPlayer
    private var requestQualityLabel: String? = null
    private var heldError: GarlenexError? = null
    private var heldErrorJob: Job? = null
    private var heldErrorOwner: HeldErrorOwner? = null
    private var credentialHoldMark: Long? = null
    private var activeStallCapMs: Long? = null
    @Volatile
    private var pendingEarlySeekAllowed: ((Long) -> Boolean)? = null
    @Volatile
    private var pendingStartupResumeHint: Pair<String, Long>? = null
    private val surfaceMounts: HashMap<Any, SurfaceMount>
    private val firstFrameRenderedState: MutableStateFlow<Boolean>
    private val kernelReleaseGate: KernelReleaseGate
    private val kernelWithdrawListener: KernelWithdrawListener

    /**
     * Captures the quality being requested and whether a first frame had already rendered when the
     * error was held.
     */
    internal class HeldErrorOwner(
        val qualityLabel: String,
        val firstFrameRendered: Boolean,
    )

    internal class SurfaceMount(
        val activePage: Boolean,
        val appForeground: Boolean,
        val resumed: Boolean,
    )

    private val seekAtStartReseekHandlerDelegate: Lazy<Handler>
    private val seekAtStartReseekHandler: Handler
        get() = seekAtStartReseekHandlerDelegate.value
    private val context: Context
    private val adaptiveEnabled: () -> Boolean
    /**
     * The withdraw listener is attached once, when the render path is first used.
     */
    private val kernelRenderPath: KernelRenderPath by lazy {
        GarlenexKernelRenderPath(garlenexPlayer).apply { addListener(kernelWithdrawListener) }
    }

    /**
     * The base timeout is 9 s on a fast network and 12 s otherwise, then limited by
     * activeStallCapMs when it is set.
     */
    private fun firstFrameStallTimeoutMs(): Long =
        cappedFirstFrameStallTimeoutMs(
            if (defaultNetworkFast) 9_000L else 12_000L,
            activeStallCapMs,
        )

    @Volatile
    override var pendingHintDurationMs: Long = 0L

    /**
     * The start option is returned unchanged when there is no startup resume hint or the policy
     * declines to seek.
     */
    private fun firstPlaySeekAtStartOption(option: SessionPlayOption): PlayOption {
        val hint = pendingStartupResumeHint ?: return option.option
        val durationHintMs = pendingHintDurationMs
        val pos = EarlyResumeSeekPolicy.firstPlaySeekAtStartMs(
            decisionQualityLabel = hint.first,
            decisionPositionMs = hint.second,
            requestSourceUri = option.sourceUri,
            startPositionMs = option.option.startPosition,
            gatewayServesSource = option.gateway?.servesSource(hint.first) == true,
            durationHintMs = durationHintMs,
            pendingAllowed = pendingEarlySeekAllowed,
        ) ?: return option.option
        LOGGER.i { "GarlenexPlayer event=first_play_seek_at_start pos=$pos expectedDurationMs=$durationHintMs" }
        return option.option.withRestartStartPosition(pos)
    }

    // Total media bytes the kernel pulled through the session gateways, or null when there are none.
    private fun sessionKernelMediaBytes(): Long? =
        sessionGateways().takeIf { it.isNotEmpty() }?.sumOf { it.kernelMediaBytes }

    // Shortest media-bytes idle time reported by the session gateways.
    private fun sessionKernelMediaBytesIdleMs(): Long? =
        sessionGateways().mapNotNull { it.kernelMediaBytesIdleMs }.minOrNull()

    // Presented and surface-released frame counts, read under the kernel release gate.
    private fun readLegacyFrameCounts() =
        kernelReleaseGate.read { garlenexPlayer.framesPresentedCount() to garlenexPlayer.framesReleasedToSurface() }

    private val directOutEnabled: () -> Boolean
    private val directOutDenyRules: () -> String
    private val directOutSocListDelegate: Lazy<List<String>>
    private val directOutSocLabelDelegate: Lazy<String>
    private val kernelHasVideo: KernelHasVideo
    private val renderModePromptDetectorDelegate: Lazy<RenderModePromptDetector>
    private val renderModePromptLoopDelegate: Lazy<RenderModePromptLoop>
    private val adaptiveControllerDelegate: Lazy<AdaptiveRenderController>
    private val directFallbackOnceDelegate: Lazy<DirectFallbackOnce>

    @StabilityInferred(
        parameters = 0
    )
    internal class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    private fun isSeekTtlPaused(): Boolean = isSeekTtlPaused(playbackState.value)

    /**
     * A positive debug level turns adaptive rendering on regardless of the setting. A provider
     * that throws counts as off.
     */
    private val isAdaptiveOn: Boolean
        get() = adaptiveDebugLevel() > 0L || runCatching(adaptiveEnabled).getOrDefault(false)

    private val adaptiveController: AdaptiveRenderController
        get() = adaptiveControllerDelegate.value
    private val directFallbackOnce: DirectFallbackOnce
        get() = directFallbackOnceDelegate.value
    private val directOutSocLabel: String
        get() = directOutSocLabelDelegate.value
    private val directOutSocList: List<String>
        get() = directOutSocListDelegate.value
    private val renderModePromptDetector: RenderModePromptDetector
        get() = renderModePromptDetectorDelegate.value
    private val renderModePromptLoop: RenderModePromptLoop
        get() = renderModePromptLoopDelegate.value

    /**
     * The resumed flag is ignored here. No mounts means false.
     */
    private fun hasActiveForegroundMount(): Boolean =
        surfaceMounts.values.any { it.activePage && it.appForeground }

    /**
     * A failure while probing the device tier is treated as not low tier.
     */
    private val isEngineLowTier: Boolean
        get() = runCatching {
            EngineSelector.getDeviceTier(context) == EngineSelector.DeviceTier.LOW
        }.getOrDefault(false)

    /**
     * Any exception while evaluating these conditions means direct output cannot be switched.
     */
    private val isDirectOutSwitchable: Boolean
        get() = runCatching {
            directOutEnabled() &&
                PlayerDebugProperties.readLong(context, "") <= 0L &&
                !DirectOutDenyRule.matches(directOutDenyRules(), currentDirectOutDeviceTraits()) &&
                !directOutHealth.isDenied
        }.getOrDefault(false)

    private fun isFinishedForDirectOut(): Boolean = playbackState.value == PlaybackState.FINISHED

    private fun isMedia3Active(): Boolean = garlenexPlayer.activeEngine == EngineType.MEDIA3

    private fun isNearMediaEnd(): Boolean {
        val durationMillis = mediaProperties.value?.durationMillis ?: 0L
        // An unknown or zero duration counts as near the end. Otherwise the last 10 s count, for
        // example 600_000 - 592_000 = 8_000 ≤ 10_000.
        return durationMillis <= 0L || durationMillis - currentPositionMillis.value <= 10_000L
    }

    private fun kernelReportsNoVideo(): Boolean = kernelHasVideo.reportsNoVideo

    /**
     * Holds a credential rejection only when it maps to a status, the kernel engine rather than
     * Media3 is active, playback is not already in ERROR, and the fallback guard grants a renewal
     * hold. Otherwise it returns false and the caller handles the error as usual.
     */
    private fun holdCredentialRejection(error: GarlenexError): Boolean {
        val status = credentialRejectionStatusOf(error.code, error.message) ?: return false
        if (garlenexPlayer.activeEngine == EngineType.MEDIA3) return false
        if (playbackState.value == PlaybackState.ERROR) return false
        if (!fallbackGuard.holdForCredentialRenewal()) return false

        // Reported as a single segment failure, so renewal can start while the error itself stays
        // held.
        loadFailures.tryEmit(
            PlayerLoadFailure(
                status,
                PlayerFailedResourceKind.Segment,
                null,
                1,
            ),
        )
        LOGGER.w {
            "GarlenexPlayer credential rejection held for source renewal: " +
                "code=${error.code} status=$status engine=${garlenexPlayer.activeEngine} holdMs=2500"
        }
        holdErrorForFallback(error)
        // Stamped after the hold is set up, using the monotonic clock so that wall-clock changes
        // cannot skew the hold.
        credentialHoldMark = SystemClock.elapsedRealtime()
        return true
    }

    private fun holdErrorForFallback(error: GarlenexError) {
        val existingJob = heldErrorJob
        // While a hold job is running with an owner, later errors are only logged. The first held
        // error and its owner stay in place, so a later error cannot take over the hold.
        if (existingJob?.isActive == true && heldErrorOwner != null) {
            LOGGER.w {
                "GarlenexPlayer error while held keeps owner: " +
                    "code=${error.code} message=${error.message} owner=${heldErrorOwner?.qualityLabel} current=$requestQualityLabel"
            }
            return
        }
        heldError = error
        // With no request quality label the owner is null. A later error can then replace this
        // hold even while the job is still running.
        heldErrorOwner = requestQualityLabel?.let { HeldErrorOwner(it, firstFrameRenderedState.value) }
        startErrorHold()
        LOGGER.w {
            "GarlenexPlayer error held for possible engine fallback: " +
                "code=${error.code} message=${error.message} engine=${garlenexPlayer.activeEngine} quality=$requestQualityLabel"
        }
    }

    /**
     * Returns segment durations in seconds, for example 4_000 ms becomes 4.0. Returns null when no
     * durations are available or a manifest cannot be read.
     */
    private fun loadTimelineThroughGateway(gateway: GarlenexPlaybackGateway): List<Double>? {
        val declared = gateway.mediaSegmentDurationsMs()?.takeIf { it.isNotEmpty() }
        if (declared != null) {
            return declared.map { it / 1_000.0 }
        }
        val manifest = readLocalManifest(gateway.playbackUri) ?: return null
        // A master playlist with exactly one variant is followed to that variant before the
        // gateway durations are read again.
        if (gateway.mediaSegmentDurationsMs().isNullOrEmpty()) {
            val variantRef = GarlenexPlaybackGateway.singleVariantUriOrNull(manifest) ?: return null
            val variantUrl = URI(gateway.playbackUri).resolve(variantRef).toString()
            readLocalManifest(variantUrl) ?: return null
        }
        return gateway.mediaSegmentDurationsMs()
            ?.takeIf { it.isNotEmpty() }
            ?.map { it / 1_000.0 }
    }

    /**
     * "0" turns off local forcing and "log" turns off renew-reject-first. Any other value keeps
     * the defaults.
     */
    private fun hlsTrickleConfig(): HlsTrickleConfig = when (debugGatewayHlsTrickleMode()) {
        "0" -> HlsTrickleConfig(forceLocal = false)
        "log" -> HlsTrickleConfig(renewRejectFirst = false)
        else -> HlsTrickleConfig()
    }

    internal companion object {
        private val LOGGER = PlayerLog.logger(MyukoGarlenexMediampPlayer::class.simpleName)

        // Selects the shorter first-frame stall timeout.
        @Volatile internal var defaultNetworkFast: Boolean = true

        // Reflective call to PlayOption.Builder.forceSoftwareDecode(boolean), or null when the kernel lacks it.
        private val forceSoftwareDecodeOptionCall: ((PlayOption.Builder) -> Unit)? by lazy {
            // When no matching method exists, first() throws and the call resolves to null, so
            // callers must handle the option being absent.
            runCatching {
                val method = PlayOption.Builder::class.java.methods.first {
                    it.name == "forceSoftwareDecode" &&
                        it.parameterTypes.size == 1 &&
                        it.parameterTypes[0] == Boolean::class.javaPrimitiveType
                }
                val call: (PlayOption.Builder) -> Unit = { builder -> method.invoke(builder, true) }
                call
            }.getOrNull()
        }
    }
}
