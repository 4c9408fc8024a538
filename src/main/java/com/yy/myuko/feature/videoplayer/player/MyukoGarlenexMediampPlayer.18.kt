package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.prefetch.PlaybackCacheBinding
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData
import org.tallator.mediamp.source.SeekableInputMediaData
import org.tallator.mediamp.source.UriMediaData

@OptIn(markerClass = [UnstableApi::class])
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

    /**
     * landed becomes true once the player reports a seek discontinuity after this seek was issued.
     */
    class EarlyResumeSeek(
        val targetMs: Long,
        val generation: Long,
        val accurate: Boolean,
    ) {
        @Volatile
        var landed = false
    }

    /**
     * play is deferred so that opening and preparing the source happens only when playback is
     * started.
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : Data(mediaData, releaseResource)

    @Volatile
    private var directOutRenderPath: String? = null

    internal var sessionRootGateway: GarlenexPlaybackGateway? = null

    internal var singleStartupRoundUri: String? = null

    private var slowBlockRepeatCheck: SlowBlockRepeatCheck? = null

    private var upstreamSilentGiveUpJob: Job? = null

    private val retiredSwitchGateways: MutableList<GarlenexPlaybackGateway> = mutableListOf()

    internal val firstFrameRenderedState = MutableStateFlow(false)

    private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch()

    internal val seekRequestGeneration: AtomicLong = atomic(0L)

    internal val garlenexPlayer: GarlenexPlayer = GarlenexPlayer().apply {
        fallbackManager.apply {
            netSlowVeto = { event -> firstFrameNetSlowVeto(event) }
            // This is summed over the current session gateways on every call, so it is 0 when
            // there are none.
            kernelMediaBytes = { sessionGateways().sumOf { gateway -> gateway.kernelMediaBytes } }
        }
    }

    private val buffering = GarlenexBuffering()

    internal val networkDiagnostics = ExoPlayerNetworkDiagnostics()

    /** Takes back the most recently retired gateway that still serves [sourceUri] and resumes its prefetch. */
    private fun takeRetiredSwitchGateway(sourceUri: String): GarlenexPlaybackGateway? {
        val gateway = retiredSwitchGateways.lastOrNull { it.servesSource(sourceUri) } ?: return null
        // The gateway leaves the retired list before its prefetch resumes, so it cannot be handed
        // out twice.
        retiredSwitchGateways.remove(gateway)
        gateway.resumeRangePrefetch()
        logger.i {
            "GarlenexPlayer quality_switch_reuse_retired_gateway root=${gateway === sessionRootGateway}"
        }
        return gateway
    }

    private fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()

    internal fun updateBufferingState(state: PlayState) {
        networkDiagnostics.bufferingChanged(
            isBuffering = state == PlayState.BUFFERING,
            bufferAheadMs = bufferAheadMsNow().takeIf { state != PlayState.IDLE && state != PlayState.ERROR },
            null,
        )
        buffering.isBuffering.value = state == PlayState.BUFFERING
    }

    private fun updateRenderPathOnly(path: String, reason: String) {
        logger.i {
            "GarlenexPlayer event=rp_follow from=${directOutRenderPath ?: "-"} to=$path why=$reason"
        }
        directOutRenderPath = path
        CrashBreadcrumbs.tag("rp", path)
    }

    internal fun upstreamSilentGiveUp(reason: String, engine: String, trigger: String): Boolean {
        // This is null rather than 0 when there are no session gateways, so the watch can tell "no
        // gateway" apart from "no bytes".
        val media = sessionGateways().takeIf { it.isNotEmpty() }?.sumOf { gateway ->
            gateway.kernelMediaBytes
        }
        if (!firstFrameNetSlowWatch.takeSilentGiveUp(reason, engine, firstFrameRenderedState.value, media)) return false
        upstreamSilentGiveUpJob?.cancel()
        val host = firstFrameNetSlowWatch.upstreamSilentHost
        val gateway = sessionRootGateway
        backgroundScope.launch(Dispatchers.Main) {
            // The gateway was captured before the hop to Main. If the session root changed in
            // between, the give-up is only logged and the new session is left running.
            val currentSession = sessionRootGateway === gateway
            logger.w {
                "GarlenexPlayer event=upstream_silent_give_up trigger=$trigger reason=$reason " +
                    "from=$engine host=$host sameSession=$currentSession rendered=${firstFrameRenderedState.value} " +
                    "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            // Only a session that is still waiting for its first frame is failed.
            if (currentSession && !firstFrameRenderedState.value) {
                // The startup-round URI is cleared before failing, so the failure is not treated
                // as part of that single round.
                singleStartupRoundUri = null
                failOnDeadGateway(
                    GarlenexError.NetworkTimeout("upstream_silent_give_up: host=$host trigger=$trigger"),
                    "upstream_silent",
                )
            }
        }
        return true
    }

    private fun usesPlaybackGateway(uri: String): Boolean {
        // A URI without a scheme parses to a null scheme, which is not in the set, so it goes
        // through the gateway.
        return Uri.parse(uri).scheme !in setOf("rtmp", "rtsp", "zqmf", "zqmfs")
    }

    private fun watchEarlyResumeSeekLanding(seek: EarlyResumeSeek, isPauseResume: Boolean = false, resumePos: Int = -1) {
        val initialPositionMs = seek.targetMs
        garlenexPlayer.addAnalyticsListener(
            object : AnalyticsListener {
                override fun onPositionDiscontinuity(
                    eventTime: AnalyticsListener.EventTime,
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int,
                ) {
                    // Other discontinuities, such as auto transitions, leave the listener attached
                    // until a real seek lands.
                    if (reason != Player.DISCONTINUITY_REASON_SEEK) return
                    logger.i {
                        "event=${if (isPauseResume) "pause_resume" else "seek"}_sample target_ms=$initialPositionMs " +
                            "actual_ms=${newPosition.positionMs} resume_pos=$resumePos " +
                            "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                    }
                    // landed is volatile because it is written on the listener callback and read
                    // elsewhere.
                    seek.landed = true
                    garlenexPlayer.removeAnalyticsListener(this)
                }
            },
        )
    }

    internal fun watchManifestInvalid(option: SessionPlayOption) {
        val gateway = option.gateway ?: return
        gateway.watchManifestInvalid { host, code ->
            backgroundScope.launch(Dispatchers.Main) {
                // This is re-checked on Main because the callback may fire after the session was
                // replaced or the first frame rendered.
                if (sessionRootGateway !== gateway || firstFrameRenderedState.value) return@launch
                logger.w { "GarlenexPlayer event=manifest_invalid host=$host code=$code" }
                singleStartupRoundUri = null
                failOnDeadGateway(
                    GarlenexError.NetworkTimeout("manifest_invalid: host=$host code=$code"),
                    "manifest_invalid",
                )
            }
        }
    }

    internal fun watchSlowBlockRepeat(option: SessionPlayOption) {
        val watched = slowBlockRepeatCheck ?: return
        // The check is consumed here, whether or not it matches, so it arms at most one session.
        slowBlockRepeatCheck = null
        // Without prior marks there is nothing a new mark could repeat.
        if (watched.armedUri != option.sourceUri || watched.priorMarks.isEmpty()) return
        val gateway = option.gateway ?: return
        // The repeat is reported at most once per watched session.
        val once = AtomicBoolean()
        gateway.watchSlowBlocks { mark ->
            if (!slowBlockRepeated(watched.priorMarks, mark) || !once.compareAndSet(false, true)) return@watchSlowBlocks
            backgroundScope.launch(Dispatchers.Main) {
                logger.w {
                    "GarlenexPlayer event=mao_slow_block_repeat mark=$mark root=${gateway === sessionRootGateway}"
                }
            }
        }
    }

    /** True when MAO timed out on the first frame before rendering and no session gateway received media bytes. */
    private fun zeroMediaFirstFrameFallback(from: EngineType, reason: String, hasRendered: Boolean): Boolean {
        if (from != EngineType.MAO || hasRendered) return false
        if (!reason.contains("first_frame_timeout", ignoreCase = true)) return false
        // all() is true on an empty list, so without this guard a session with no gateways would
        // count as having received zero bytes.
        val gateways = sessionGateways().takeIf { it.isNotEmpty() } ?: return false
        return gateways.all { it.kernelMediaBytes == 0L }
    }

    private suspend fun garlenexDataFor(data: MediaData): GarlenexData {
        return when (data) {
            is UriMediaData -> {
                // getAndSet(null) hands the binding to exactly one release call, so a repeated
                // release never frees it twice.
                val cacheBinding = AtomicReference<PlaybackCacheBinding?>()
                GarlenexData(
                    mediaData = data,
                    releaseResource = {
                        releasePlaybackCacheBinding(cacheBinding.getAndSet(null))
                        data.close()
                    },
                    play = { playUriSource(data, this, cacheBinding) },
                )
            }

            is SeekableInputMediaData -> {
                val currentSources = ConcurrentHashMap.newKeySet<DataSource>()
                GarlenexData(
                    mediaData = data,
                    releaseResource = {
                        currentSources.toList().forEach {
                            it.close()
                        }
                        data.close()
                    },
                    play = {
                        // reset for seek
                        seekRequestGeneration.incrementAndGet()
                        networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)

                        if (data.uri.startsWith("file://")) {
                            withContext(Dispatchers.Main.immediate) {
                                prepareFileSource(data)
                            }
                        } else {
                            val factory = DataSource.Factory {
                                // DataSource.Factory creates sources synchronously, so the
                                // suspending open runs to completion on the IO dispatcher and
                                // blocks the calling thread until the input is available.
                                val seekableInput = runBlocking(Dispatchers.IO) {
                                    openSeekableInput(data)
                                }
                                val source = SeekableInputDataSource(
                                    data,
                                    seekableInput,
                                )
                                // Tracks every opened source so that releasing the data closes them all.
                                object : DataSource by source {
                                    // The wrapped source is closed first. The entry is dropped
                                    // from the set and the seekable input is closed even when that
                                    // close throws.
                                    override fun close() {
                                        try {
                                            source.close()
                                        } finally {
                                            currentSources.remove(this)
                                            seekableInput.close()
                                        }
                                    }
                                }.also(currentSources::add)
                            }
                            withContext(Dispatchers.Main.immediate) {
                                openFactorySource(factory, data)
                            }
                        }
                    },
                )
            }
        }
    }
}
