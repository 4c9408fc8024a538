package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.data.SplitPathStatsSource
import com.yy.myuko.feature.videoplayer.data.droppedOfTotal
import com.yy.myuko.feature.videoplayer.prefetch.PlaybackCacheBinding
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>, PlayerAudioTrackAware,
    PlayerErrorKindAware, PlayerErrorDetailsAware, PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware, PlaybackSourceRewriter, PlayerCredentialRefreshAware,
    PlayerSeamlessQualitySwitchAware, SingleStartupRoundAware, SlowBlockRepeatAware,
    TailPrefetchPhaseAware, SeekConfirmationPlayer, SoftwareDecodeFallbackPlayer,
    StartupSpeedHoldPlayer, SoftwareDecodeSwitchAware, SegmentStallAware {

    internal val garlenexPlayer: GarlenexPlayer

    private val mediaMetadataFeature: GarlenexMediaMetadata

    private val firstFramePresentGate: FirstFramePresentGate

    internal val firstFrameStallWatch: FirstFrameStallWatch

    internal val kernelReleaseGate: KernelReleaseGate

    private val splitPathStatsSource: SplitPathStatsSource

    private val playFrameCounts: FrameCountWindow

    private val legacyFrameCounts: FrameCountWindow

    internal val playbackCacheBindings = ConcurrentHashMap.newKeySet<PlaybackCacheBinding>()

    /**
     * Generation counter for seek requests. An early resume seek records the
     * generation it was issued under, so a newer seek can be told apart from it.
     */
    internal val seekRequestGeneration = atomic(0L)

    internal var lastAppliedAudioIndex: Int? = null

    /**
     * Last non-null dropped-frame snapshot. A refresh that yields no stats
     * leaves it in place.
     */
    @Volatile private var lastDroppedFrames: Pair<Long, Long>? = null

    @Volatile private var lastSplitPathFrameStats: SplitPathFrameStats? = null

    @Volatile private var earlyResumeSeek: EarlyResumeSeek? = null

    /** Source URI and resume position hinted for the next startup. */
    @Volatile private var pendingStartupResumeHint: Pair<String, Long>? = null

    private var activeStallCapMs: Long? = null

    private var audioSelectionWatchStarted = false

    /**
     * Cleared by [releaseSessionFallbackEngine], which then puts the engine
     * preference back to AUTO when the effective preference is AUTO.
     */
    internal var enginePinnedByFallback: Boolean = false

    /**
     * (pinned engine, engine to restore) for the single startup round. Released by
     * [releaseSingleStartupRound] only while the pinned engine is still the active
     * preference.
     */
    private var singleRoundEnginePin: Pair<EngineType, EngineType>? = null

    internal var singleStartupRoundUri: String? = null

    /** Armed slow-start host check; consumed by [rejectSlowStartSameHost]. */
    private var slowStartHostCheck: SlowStartHostCheck? = null

    class EarlyResumeSeek(
        val targetMs: Long,
        val generation: Long,
        val accurate: Boolean,
    ) {
        @Volatile var landed: Boolean = false
    }

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    /** Reads the current split-path frame stats, falling back to the last successful snapshot. */
    private fun readSplitPathFrameStats(): SplitPathFrameStats? {
        /**
         * A thrown exception counts as no stats, so the last good snapshot is returned.
         */
        val stats = runCatching {
            splitPathStatsSource.snapshot()?.withMedia3Presented(isMedia3Active())
        }.getOrNull()
        if (stats != null) {
            lastSplitPathFrameStats = stats
            return stats
        }
        return lastSplitPathFrameStats
    }

    private fun refreshAudioTracks() {
        // A failed track read is treated as no tracks, which empties the candidate list.
        val mediaTracks = runCatching { kernelReleaseGate.read { garlenexPlayer.mediaTracks } }.getOrNull() ?: emptyList()
        val audio = mediaMetadataFeature.audioTracks
        val candidates = mediaTracks.mapMaoAudioTracks()
        lastAppliedAudioIndex = selectedMaoAudioIndex(mediaTracks)
        audio.candidates.value = candidates
        // The selection matches a candidate whose id is the selected index as a string; with no
        // match it becomes null.
        audio.selected.value = candidates.firstOrNull { it.id == lastAppliedAudioIndex?.toString() }
        // The selection watch is started once per player and runs on the main dispatcher.
        if (!audioSelectionWatchStarted) {
            audioSelectionWatchStarted = true
            backgroundScope.launch(Dispatchers.Main) {
                audioSelectionWatch(audio)
            }
        }
    }

    private fun refreshFirstFrameStallWatch() {
        firstFrameStallWatch.onState(
            playbackState.value == PlaybackState.PLAYING,
            canEngineFallBack(),
            firstFrameStallTimeoutMs(),
            allMountsBackground(),
            activeStallCapMs == null,
        )
        syncFirstFrameStallTimer()
    }

    private fun refreshLastFrameStats() {
        // Each read sits in its own runCatching so one failure does not skip the others; a null
        // dropped-frame result keeps the previous snapshot.
        runCatching {
            readSplitPathFrameStats()?.droppedOfTotal()?.also { lastDroppedFrames = it }
        }
        runCatching { playFrameCounts.current() }
        runCatching { legacyFrameCounts.current() }
    }

    private fun registerSeekAtStartAsEarlySeek(targetMs: Long, accurate: Boolean) {
        // Each early seek takes a fresh generation, so a later seek request outranks this one.
        val seek = EarlyResumeSeek(targetMs, seekRequestGeneration.incrementAndGet(), accurate)
        earlyResumeSeek = seek
        // Only an accurate seek holds frame presentation until it lands.
        val holdToken = if (accurate) firstFramePresentGate.holdForSeekLanding() else -1
        // The landing-hold timeout is scheduled here only when a video frame has already been
        // rendered; a token of -1 means no hold was taken.
        if (holdToken >= 0 && firstFramePresentGate.videoFrameRendered) {
            scheduleSeekLandingHoldTimeout(holdToken)
        }
        watchEarlyResumeSeekLanding(seek, true, holdToken)
        Logger.i {
            "GarlenexPlayer event=early_resume_seek site=seek_at_start target=$targetMs accurate=$accurate " +
                "hold=${holdToken >= 0}"
        }
    }

    /**
     * Returns true when the next attempt would go to the same hosts that were slow
     * at startup; the round is then failed with a network timeout instead.
     */
    internal suspend fun rejectSlowStartSameHost(option: SessionPlayOption): Boolean {
        // The check is one-shot: it is cleared before the URI comparison, so a call for a
        // different source also discards it.
        val check = slowStartHostCheck ?: return false
        slowStartHostCheck = null
        if (check.armedUri != option.sourceUri) return false
        // The resume hint counts only for the same source; otherwise host lookup starts at
        // position 0.
        val positionMs = pendingStartupResumeHint?.takeIf { it.first == option.sourceUri }?.second ?: 0L
        val gateway = option.gateway
        // Without an HLS playlist URI the gateway is ignored and the failed hosts are matched
        // against a single file.
        val hlsGateway = if (gateway != null && isHlsPlaylistUri(option.sourceUri)) gateway else null
        val failedHosts = check.failedHosts
        val failed = if (hlsGateway == null) {
            singleFileFailedHosts(failedHosts, check.previousSourceUri)
        } else {
            failedHosts
        }
        // With no failed hosts there is nothing to compare, so the round is never rejected.
        if (failed.isEmpty()) return false
        val upcoming: Set<String>? = if (hlsGateway == null) {
            hostOfUrl(option.sourceUri)?.let { setOf(it) }
        } else {
            // For HLS, the hosts of the next 3 segments from the resume position are compared,
            // with the timeline load and lookup bounded to 3000 ms.
            awaitDetachedWithin(backgroundScope, 3000L) {
                loadTimelineThroughGateway(hlsGateway)
                hlsGateway.upcomingSegmentHosts(positionMs, 3)
            }
        }
        val hostsChanged = slowStartHostsChanged(failed, upcoming)
        val same = !hostsChanged
        Logger.i {
            "GarlenexPlayer event=slow_start_host_check same=$same failed=${LogRedact.hosts(failed)} " +
                "upcoming=${LogRedact.hosts(upcoming)} player=${hashCode()}"
        }
        if (hostsChanged) return false
        // On rejection the single-round URI is dropped and the gateway closed before the error is
        // published.
        singleStartupRoundUri = null
        gateway?.close()
        updateBufferingState(PlayState.ERROR)
        publishError(GarlenexError.NetworkTimeout("slow_start_same_host: upcoming=$upcoming"))
        return true
    }

    internal fun releasePlaybackCacheBinding(binding: PlaybackCacheBinding?) {
        // A null binding is a no-op; otherwise it leaves the tracked set before it is released.
        if (binding == null) return
        playbackCacheBindings.remove(binding)
        binding.release()
    }

    internal fun releaseSeekLandingPresentHold(holdToken: Int, reason: String) {
        // A negative token means no hold was taken, so there is nothing to release.
        if (holdToken < 0) return
        seekAtStartReseekHandler.post {
            // Logs only when the gate reports that this token actually released a hold.
            if (firstFramePresentGate.releaseSeekLandingHold(holdToken)) {
                Logger.i {
                    "GarlenexPlayer event=seek_landing_hold_release reason=$reason " +
                        "presented=${firstFramePresentGate.presented.value}"
                }
            }
        }
    }

    private fun releaseSessionFallbackEngine() {
        if (enginePinnedByFallback) {
            // The flag is cleared even when the effective preference is not AUTO, so the engine
            // preference is left as it is.
            enginePinnedByFallback = false
            if (effectiveEnginePreference() == PreferredEngine.AUTO) {
                garlenexPlayer.settingsManager.setEnginePreference(EngineType.AUTO)
                Logger.i { "GarlenexPlayer engine pin released, back to auto: player=${hashCode()}" }
            }
        }
    }

    private fun releaseSingleStartupRound() {
        val pin = singleRoundEnginePin ?: return
        val (pinnedEngine, previousEngine) = pin
        // The pin is cleared first, so the round is released at most once.
        singleRoundEnginePin = null
        val settingsManager = garlenexPlayer.settingsManager
        // The previous engine is restored only if the pinned engine is still the preference; any
        // later change of preference is kept.
        if (settingsManager.enginePreference.value == pinnedEngine) {
            settingsManager.setEnginePreference(previousEngine)
            Logger.i {
                "GarlenexPlayer single startup round released: back to $previousEngine player=${hashCode()}"
            }
        }
    }
}
