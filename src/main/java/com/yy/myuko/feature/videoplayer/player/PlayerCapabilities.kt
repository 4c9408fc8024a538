package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.PlaybackState

/** The audio-track menu: shown only with two tracks or more. */
data class AudioTrackMenu(
    val options: List<AudioTrackOption>,
    val selectedIndex: Int?,
) {
    val visible: Boolean get() = options.size >= 2

    /** A label per option, by list position: its language, else "音轨 n". */
    val labels: List<String>
        get() = options.mapIndexed { i, opt -> opt.language.takeIf { it.isNotBlank() } ?: "音轨 ${i + 1}" }

    companion object {
        val EMPTY = AudioTrackMenu(emptyList(), null)
    }
}

interface PlayerAudioTrackAware {
    val audioTrackMenu: StateFlow<AudioTrackMenu>

    fun selectAudioTrack(index: Int)
}

interface PlayerErrorKindAware {
    val lastErrorKind: StateFlow<PlayerErrorKind?>
}

interface PlayerErrorDetailsAware {
    val lastErrorDetails: StateFlow<PlayerErrorDetails?>
}

interface PlayerStaleRequestErrorAware {
    val staleRequestErrors: SharedFlow<StaleRequestError>
}

interface PlayerLoadFailureAware {
    val loadFailures: SharedFlow<PlayerLoadFailure>
}

/** Rewrites source URIs the engine asks for (a URL to the URL that replaces it). */
interface PlaybackSourceRewriter {
    fun submitSourceRewrites(rewrites: Map<String, String>)
}

/** Takes a fresh URL for the playing source, and brackets a renewal of its credentials. */
interface PlayerCredentialRefreshAware {
    fun refreshSource(mediaUrl: String)

    fun beginSourceRenewal()

    fun endSourceRenewal(lastSourceRenewalRenewed: Boolean)
}

interface PlayerSeamlessQualitySwitchAware {
    suspend fun prepareSeamlessSwitchTimeline(mediaUrl: String): List<Double>?

    fun currentSegmentDurationsSec(mediaUrl: String): List<Double>?

    /** False when the switch cannot be made seamlessly (the caller then reopens). */
    fun switchQualitySeamlessly(
        mediaUrl: String,
        positionMs: Long,
        accurate: Boolean,
        requestQualityLabel: String?,
    ): Boolean

    fun markNextSeekAsQualitySwitch()
}

interface SingleStartupRoundAware {
    fun armSingleStartupRound(
        sourceUri: String,
        singleStartupRoundStallCapMs: Long?,
        singleStartupRoundPinRendered: Boolean,
    )
}

interface SlowBlockRepeatAware {
    fun armSlowBlockRepeatCheck(sourceUri: String, priorMarks: List<SlowBlockMark>)

    fun armSlowStartHostCheck(sourceUri: String)

    fun currentSlowBlocks(): List<SlowBlockMark>
}

interface TailPrefetchPhaseAware {
    fun setTailPrefetchPhase(phase: TailPrefetchPhase)
}

/** Outcome of a seek the caller waits on. */
enum class SeekConfirmationResult {
    /** The player reached the target. */
    Confirmed,

    /** A later seek or play took over before this one landed. */
    Superseded,

    /** The player failed while seeking. */
    Failed,
}

interface SeekConfirmationPlayer {
    val currentPlaybackState: PlaybackState

    suspend fun seekToAndAwaitConfirmation(positionMillis: Long): SeekConfirmationResult
}

interface SoftwareDecodeFallbackPlayer {
    fun canForceSoftwareDecode(): Boolean

    fun forceSoftwareDecodeOnNextPlay()

    /** Starts a software decoder at [positionMs] in the background; false when none was started. */
    fun prewarmSoftwareDecode(positionMs: Long): Boolean

    /** Buffered media ahead of the position, from a recent reading; null when none is recent. */
    fun bufferAheadMs(): Long?
}

interface StartupSpeedHoldPlayer {
    /** Debug: simulates a speed-hold case by name; null for none. */
    var speedHoldSim: String?

    fun holdStartupSpeedOnNextPlay()
}

interface SoftwareDecodeSwitchAware {
    val softwareDecodeSwitches: SharedFlow<SoftwareDecodeSwitch>

    /** The switch was shown to the user; it is not replayed. */
    fun consumeSoftwareDecodeSwitch(switch: SoftwareDecodeSwitch)
}

interface SegmentStallAware {
    val segmentStalls: SharedFlow<SegmentStall>
}

/** Thrown when the player pool may not create another player. */
class PlayerCreationLimitException(message: String) : IllegalStateException(message)
