package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource
import com.garlenex.player.PlayOption
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData
import org.tallator.mediamp.source.UriMediaData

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

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    /**
     * Builds the kernel play option for one playback session: adopts a soft-decode prewarm or opens a new gateway,
     * wires the data source chain and applies decoder, speed, header, P2P, subtitle and expected size settings.
     */
    private fun playOption(upstreamFactory: DataSource.Factory, mediaUri: String, data: UriMediaData? = null, cancelUpstreamRead: (Thread?) -> Unit = {}, lateKeyFactory: DataSource.Factory? = null, cancelLateKeyRead: (Thread?) -> Unit = {}, tailMoovFactory: DataSource.Factory? = null, cancelTailMoovRead: (Thread) -> Unit = {}): SessionPlayOption {
        val zeroSize = 0
        // Every wrapper below is tagged with this session token, so the tracker can reject load
        // failures that arrive from an earlier session's reads.
        val beginSession = playbackSessionTracker.beginSession()
        // A prewarm is only taken when a software-decode replay is pending and the kernel offers
        // the force option; otherwise a fresh gateway is opened.
        val prewarm = softDecodePrewarmSlot.take(mediaUri, forceSoftwareDecodeNextPlay && forceSoftwareDecodeOptionCall != null)
        var upstream: DataSource.Factory = prewarm?.upstream ?: upstreamFactory
        val cancelUpstream: (Thread?) -> Unit = prewarm?.cancelUpstream ?: cancelUpstreamRead
        // Per-request state is reset before any wrapper is built, so flags, failed hosts and
        // rewrites from the previous request never reach this one.
        softwareDecodeSwitchRelay.clear()
        hostForcedSoftDecodeThisRequest = false
        ijkGatewayDirectRetried = false
        sessionFailedHosts.clear()
        clearPlaybackErrorDetails()
        sourceRewriter.clear()

        // Debug-only slow/failing injection around the upstream reads.
        val slowInjector: DebugSlowInjectDataSourceFactory.Injector? = if (PlayerDebugProperties.isEnabled(context)) {
            DebugSlowInjectDataSourceFactory.Injector(
                this::isSlowInjectArmed,
                positionMs = this::slowInjectPositionMs,
                durationMs = this::slowInjectDurationMs,
                isPlaying = this::slowInjectIsPlaying,
                onInjected = this::onSlowInjected,
            )
        } else null

        if (PlayerDebugProperties.isEnabled(context)) {
            // requireNotNull holds because the injector is built under the same debug check. The
            // failing factory sits inside the slow injector.
            upstream = DebugSlowInjectDataSourceFactory(DebugFailingDataSourceFactory(upstream), requireNotNull(slowInjector))
        }

        val recordingFactory = GarlenexLoadFailureRecordingDataSourceFactory(
            upstream = upstream,
            sessionToken = beginSession,
            hostDiagnosticsSink = networkDiagnostics::record,
            onPlaybackFailure = { failure ->
                if (playbackSessionTracker.recordLoadFailure(failure)) {
                    val loadFailure = failure.toPlayerLoadFailure()
                    loadFailure.resourceUrl?.hostOfUrl()?.let(sessionFailedHosts::add)
                    loadFailures.tryEmit(loadFailure)
                }
            },
        )
        val recordingRealtimeDataSourceFactory = ResolvingDataSource.Factory(recordingFactory, sourceRewriter)
        // Metadata reads wrap the plain upstream, not the recording factory, so their failures are
        // not reported as playback load failures.
        val metadataFactory = ResolvingDataSource.Factory(upstream, sourceRewriter)
        val lateKeySource = if (lateKeyFactory != null) {
            GarlenexPlaybackGateway.LateKeySource(
                factory = ResolvingDataSource.Factory(lateKeyFactory, sourceRewriter),
                cancelUpstream = cancelLateKeyRead,
            )
        } else null
        val tailMoovHook = if (tailMoovFactory != null) {
            GarlenexPlaybackGateway.TailMoovHook(
                prefetcher = TailMoovPrefetcher(
                    store = TailMoovStore.shared,
                    upstream = ResolvingDataSource.Factory(tailMoovFactory, sourceRewriter),
                    cancelUpstream = cancelTailMoovRead,
                    executor = TAIL_MOOV_EXECUTOR,
                    scheduler = TAIL_MOOV_SCHEDULER,
                    log = { line -> Logger.i { "GarlenexPlayer $line" } },
                ),
                tailStore = TailMoovStore.shared,
                sink = this,
                callback = this::onTailMoovHookEvent,
                isAnchorPreloadActive = { tailPrefetchPhase == TailPrefetchPhase.Preload },
            )
        } else null
        if (tailMoovHook != null) Companion.ensureTailMoovMeteredWatch(context)
        val gateway = if (prewarm != null) {
            // The prewarmed gateway is already open; repointing its delegates makes later reads go
            // through this session's recording and metadata factories.
            prewarm.factory.delegate = recordingRealtimeDataSourceFactory
            prewarm.prefetch.delegate = metadataFactory
            Logger.i { "GarlenexPlayer event=soft_decode_prewarm_adopt ageMs=${SystemClock.elapsedRealtime() - prewarm.atElapsedMs}" }
            prewarm.gateway
        } else when {
            !usesPlaybackGateway(mediaUri) -> null
            // A uri the gateway cannot proxy is played directly.
            !GarlenexPlaybackGateway.canProxy(mediaUri, Uri.parse(mediaUri).scheme) -> {
                Logger.w { "GarlenexPlayer media uri is not proxyable, skip gateway: length=${mediaUri.length}" }
                null
            }
            else -> try {
                newPlaybackGateway(mediaUri, recordingRealtimeDataSourceFactory, cancelUpstreamRead, metadataFactory, lateKeySource, tailMoovHook)
            } catch (error: Exception) {
                Logger.w { "GarlenexPlayer gateway unavailable, play original uri: ${error::class.simpleName}" }
                null
            }
        }
        // Sync failures are only logged so they never block starting playback.
        runCatching { syncHostSdkDefaults() }
            .onFailure { throwable -> Logger.w { "GarlenexPlayer host sdk defaults sync failed: ${throwable::class.simpleName}" } }
        runCatching { syncSoftwareSpeedConfig(softwareSpeedEnabled(), softwareSpeedAlgo()) }
            .onFailure { throwable -> Logger.w { "GarlenexPlayer soft speed config sync failed: ${throwable::class.simpleName}" } }
        applyDecoderDenyPatterns()
        val baseOption = PlayOption.Builder().playbackSpeed(startupPlaybackSpeed())
        MaoCacheKeep.applyCacheSource(baseOption, playbackCacheScope.get(), mediaUri)
        val option = if (forceSoftwareDecodeNextPlay) {
            // The flag is cleared before the attempt, so a forced software decode is tried once
            // even when the option call fails.
            forceSoftwareDecodeNextPlay = false
            val forceSwOption = forceSoftwareDecodeOptionCall
            if (forceSwOption != null) {
                runCatching { forceSwOption(baseOption) }
                    .onSuccess {
                        Logger.i { "GarlenexPlayer force_sw_decode option set" }
                        hostForcedSoftDecodeThisRequest = true
                        onHostForcedSoftwareDecodeSet()
                        applySwitchSeekAtStart(baseOption, mediaUri)
                    }
                    .onFailure { throwable -> Logger.w { "GarlenexPlayer force_sw_decode option failed: ${throwable::class.simpleName}" } }
                // The call's result is discarded; baseOption is used whether the call succeeded or
                // failed.
                baseOption
            } else baseOption.also { Logger.w { "GarlenexPlayer force_sw_decode unavailable in this kernel, play as usual" } }
        } else baseOption
        data?.headers?.takeIf { it.isNotEmpty() }?.let { option.headers(it) }
        val requestP2pRoomId = P2pRoomRegistry.roomIdFor(mediaUri)
        if (requestP2pRoomId != null) {
            option.p2pRoomId(requestP2pRoomId)
        }
        // Called on every request, also with no room, so P2P is configured for this uri either
        // way.
        P2pHost.applyFor(requestP2pRoomId != null, requestP2pRoomId, true)
        p2pLateRoom.onOpen(requestP2pRoomId)

        val expectedSize = UhdSourceRegistry.rankOf(mediaUri)?.let { expectedVideoSizeForRank(it) }
        // With no known rank the expected size is recorded as (0, 0) and the kernel gets no
        // expected size.
        requestExpectedVideoSize = expectedSize ?: (zeroSize to zeroSize)
        requestNoLowerQuality = UhdSourceRegistry.hasNoLowerQuality(mediaUri)
        expectedSize?.let { (width, height) ->
            option.expectedVideo(width, height, null)
            Logger.i { "GarlenexPlayer expected_video width=$width height=$height player=${hashCode()}" }
        }
        // Only the first external subtitle is passed to the kernel.
        val externalSubtitle = data?.extraFiles?.subtitles?.firstOrNull()
        if (externalSubtitle != null) {
            option.subtitleUrl(externalSubtitle.uri)
        }
        // The gateway uri wins; otherwise the original uri is used only if kernel-safe, else an
        // empty string is submitted.
        val realtimeUri = gateway?.playbackUri ?: mediaUri.takeIf { GarlenexPlaybackGateway.isKernelSafeUri(it) }.also {
            if (it == null) {
                Logger.w { "GarlenexPlayer media uri is not safe for engine, submit as invalid: length=${mediaUri.length}" }
            }
        }.orEmpty()
        return SessionPlayOption(
            playOption = option.build(),
            session = beginSession,
            realtimeUri = realtimeUri,
            gateway = gateway,
            realtimeDataSourceFactory = recordingRealtimeDataSourceFactory,
            cancelRealtimeDataSource = cancelUpstream,
            metadataDataSourceFactory = metadataFactory,
            lateKeySource = lateKeySource,
            tailMoovHook = tailMoovHook,
            mediaUri = mediaUri,
        )
    }
}
