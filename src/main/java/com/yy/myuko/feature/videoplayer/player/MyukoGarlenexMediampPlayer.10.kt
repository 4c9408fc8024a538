package com.yy.myuko.feature.videoplayer.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.data.SplitPathStatsSource
import com.yy.myuko.feature.videoplayer.player.render.RenderPathFollow
import com.garlenex.player.RequestScopedPlayEvent
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

/** Local MediampPlayer adapter backed by garlenex-player. */
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val garlenexPlayer: GarlenexPlayer,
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

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    // Source URI that was routed away from Mao, with the byterange kind that caused it.
    private var byterangeRouted: Pair<String, UnsupportedByterangeKind>? = null

    @Volatile
    private var directOutRenderPath: String? = null

    @Volatile
    private var kernelGlHook: (() -> Unit)? = null

    private var lastStartedSourceUri: String? = null

    @Volatile
    private var pendingSeekAtMs: Long = 0L

    internal var playbackGateway: GarlenexPlaybackGateway? = null

    private val publishedErrorRequest = PublishedErrorRequest()

    private val mutableLastError = MutableStateFlow<GarlenexError?>(null)

    private val playbackSessionTracker =
        GarlenexPlaybackSessionTracker(
            currentPlaybackRequestId = { garlenexPlayer.currentPlaybackRequestId },
        )

    /**
     * -1 means no seek is pending.
     */
    @Volatile
    private var pendingSeekTargetMs: Long = -1L

    /**
     * -1 means no origin is recorded.
     */
    @Volatile
    private var pendingSeekFromMs: Long = -1L

    @Volatile
    private var seamlessSwitchTargetMs: Long = -1L

    internal val firstFrameRenderedState = MutableStateFlow(false)

    private val fallbackReportTracker = EngineFallbackReportTracker()

    /**
     * Bound to the main looper, so delayed late-room blocks run on the main thread.
     */
    private val p2pLateRoomHandler = Handler(Looper.getMainLooper())

    internal val networkDiagnostics =
        ExoPlayerNetworkDiagnostics(playbackStateFlow = playbackState)
    private val splitPathStatsSource =
        SplitPathStatsSource(
            splitPathStatsAdapter = SplitPathStatsAdapter(provider = garlenexPlayer::splitPathStatsBlob),
        )

    internal val accurateSeekReasonLatch = AccurateSeekReasonLatch()

    private fun onNonDirectEngine(why: String) {
        // Detach the GL frame hook as soon as the engine leaves the direct-out path.
        runCatching { kernelGlHook?.invoke() }
        // The render path is updated on the main thread.
        backgroundScope.launch(Dispatchers.Main) {
            val renderPath = RenderPathFollow.onEngineSwitched(directOutRenderPath, false)
            if (renderPath != null) {
                updateRenderPathOnly(renderPath, why)
            }
        }
    }

    private fun onRequestScopedEvent(event: RequestScopedPlayEvent, isCurrentRequest: Boolean) {
        // A new request clears the published error unless that error belongs to it.
        if (playbackSessionTracker.onRequestEvent(event, isCurrentRequest) &&
            !publishedErrorRequest.keepsErrorOn(event.requestId.value)
        ) {
            // Kind and error are cleared together so observers never see one without the other.
            lastErrorKind.value = null
            mutableLastError.value = null
        }
    }

    private fun onSessionFallbackPinExpired(expiry: EngineFallbackPinExpiry<EngineType>) {
        Logger.i {
            "GarlenexPlayer fallback pin expired: engine=${expiry.pin.engine} fallbackReason=${expiry.pin.reason}" +
                " pinnedFor=${expiry.pinnedForMs}ms player=${hashCode()}"
        }
        // Reported as an event and also recorded in the tracker, keyed by lowercase engine name
        // and source host.
        reportFallbackPinEvent("expired", expiry.pin, "pinnedForMs=${expiry.pinnedForMs}")
        fallbackReportTracker.onPinExpired(
            expiry.pin.engine.name.lowercase(Locale.ROOT),
            expiry.pin.reason,
            engineFallbackSourceHost(expiry.pin.sourceKey),
            expiry.pinnedForMs,
        )
    }

    // Whether the active engine is Mao; null while the engine is still AUTO.
    private fun p2pLateRoomEngineIsMao(): Boolean? =
        when (garlenexPlayer.activeEngine) {
            // Still AUTO, so neither answer is known yet.
            EngineType.AUTO -> null
            EngineType.MAO -> true
            else -> false
        }

    private fun p2pLateRoomFirstFrameRendered(): Boolean = firstFrameRenderedState.value

    private fun p2pLateRoomBufferAheadMs(): Long = bufferAheadMsNow()

    // Returns null when the player has no attachP2pRoom method, else whether the attach was scheduled.
    private fun p2pLateRoomAttach(room: String): Boolean? {
        val method = attachP2pRoomMethod ?: return null
        val player = garlenexPlayer
        // Success only means the task was queued on the worker; a rejected execute counts as
        // false. The attach result itself is only logged.
        return runCatching {
            attachP2pRoomWorker.execute { attachP2pRoomOnWorker(method, player, room) }
        }.isSuccess
    }

    private fun attachP2pRoomOnWorker(method: Method, player: GarlenexPlayer, room: String) {
        // A non-Boolean return is logged as null rather than failing.
        runCatching { method.invoke(player, room) as? Boolean }
            .onSuccess { result ->
                Logger.i { "GarlenexPlayer attachP2pRoom result=$result room=$room" }
            }
            .onFailure { e ->
                Logger.w { "GarlenexPlayer attachP2pRoom failed: ${e::class.simpleName}" }
            }
    }

    private fun p2pLateRoomPostDelayed(delayMs: Long, block: () -> Unit) {
        p2pLateRoomHandler.postDelayed({ block() }, delayMs)
    }

    private fun packedAudioSourceStarting(): Boolean {
        if (garlenexPlayer.activeEngine == EngineType.MEDIA3) {
            val routed = byterangeRouted
            if (routed != null) {
                val (uri, kind) = routed
                // True only for a Media3 start of the exact URI routed away for packed audio.
                if (kind == UnsupportedByterangeKind.PackedAudio && uri == lastStartedSourceUri) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Order matters: the seek origin is computed from the previous pending target, origin and time
     * before those fields are overwritten. The position is then published as the target before the
     * engine seeks.
     */
    private fun performSeek(targetMs: Long) {
        // -1 means no seamless switch target; any explicit seek cancels one.
        seamlessSwitchTargetMs = -1L
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Uses the previous seek's target, origin and elapsed time, so it must run before
        // pendingSeekAtMs and pendingSeekTargetMs are replaced below.
        pendingSeekFromMs = SeekTargetPolicy.fromForNewSeek(
            pendingSeekTargetMs,
            pendingSeekFromMs,
            elapsedRealtime - pendingSeekAtMs,
            currentPositionMillis.value,
        )
        pendingSeekAtMs = elapsedRealtime
        pendingSeekTargetMs = targetMs
        currentPositionMillis.value = targetMs
        // Seeking after the end leaves FINISHED, so playback can resume from the new position.
        if (playbackState.value == PlaybackState.FINISHED) {
            playbackState.value = PlaybackState.READY
            syncNoisyPauser()
        }
        networkDiagnostics.markOperation(PlaybackNetworkOperation.Seek)
        // Before the first frame, warm the gateway at the seek target.
        if (!firstFrameRenderedState.value) {
            playbackGateway?.warmAt(targetMs)
        }
        playbackGateway?.markBufferSeek()
        // The RESUME reason is sent before seekTo so it applies to this seek; a failing call is
        // ignored and the seek still goes ahead.
        if (accurateSeekReasonLatch.onSeekIssued()) {
            resumeSeekReasonCall?.let { call -> runCatching { call(garlenexPlayer) } }
            Logger.i { "GarlenexPlayer markNextSeekReason RESUME (stale accurate mark) target=$targetMs" }
        }
        garlenexPlayer.seekTo(targetMs)
    }

    private fun pinSourceAfterMaoCryptoUnsupported() {
        // No-op until a source has started.
        val lastStartedSourceUri = lastStartedSourceUri ?: return
        // Pins at most once per URI. A route already recorded for this URI is kept, whatever its
        // kind.
        if (byterangeRouted?.first != lastStartedSourceUri) {
            val kind = UnsupportedByterangeKind.SampleAesByterange
            byterangeRouted = lastStartedSourceUri to kind
            Logger.i {
                "GarlenexPlayer event=byterange_route kind=${kind.token} at=mao_crypto_unsupported player=${hashCode()}"
            }
        }
    }

    // Presented/released frame counts from the split-path stats, or null when unavailable.
    private fun playFrameCountsSnapshot(): Pair<Long, Long>? {
        // All of snapshot, presented and released must be present, otherwise null.
        val stats = splitPathStatsSource.snapshot()?.withMedia3Presented(isMedia3Active()) ?: return null
        val presented = stats.presented?.toLong() ?: return null
        val released = stats.released?.toLong() ?: return null
        return presented to released
    }
}
