package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.playback.error.PlaybackError

/**
 * Typed error fed into the playback state machine.
 *
 * Sources: the local player's error callback, the remote player's error
 * callback, and a failure of the resolve pipeline.
 */
sealed interface PlaybackFailure {

    /** Resolve pipeline produced a typed [PlaybackError]. */
    data class Resolve(val error: PlaybackError) : PlaybackFailure

    /** Local player reported an error, described by [message]. */
    data class LocalPlayer(val message: String) : PlaybackFailure

    /**
     * Remote player reported an error. The flags below describe the
     * failure so the state machine can pick its next step from one payload.
     */
    data class RemotePlayer(
        val kind: PlayerErrorKind?,
        val message: String,
        /**
         * Decoder reclaim delay (ms) for decoder-domain errors; null when
         * no delay applies.
         */
        val decoderReclaimDelayMs: Long? = null,
        /** The source exceeds the decode capability. */
        val decodeCapabilityExceeded: Boolean = false,
        /** Startup timed out before the first frame was rendered. */
        val startupTimeoutBeforeFirstFrame: Boolean = false,
        /** Slow/blocked startup failure that repeated. */
        val slowBlockRepeat: Boolean = false,
        /** Whether a frame had been rendered before the failure. */
        val renderedBeforeFailure: Boolean = false,
        /** HTTP status code carried with the error; null when none is present. */
        val httpStatusCode: Int? = null,
        /** The media/codec library is missing. */
        val mediaLibMissing: Boolean = false,
        /** The tail of the source was lost. */
        val tailLost: Boolean = false,
        /** The source is failing (e.g. segment load or connection failure). */
        val sourceFailing: Boolean = false,
        /** Buffering timed out after the first frame was rendered. */
        val bufferTimeoutAfterFirstFrame: Boolean = false,
        /** The manifest is invalid. */
        val manifestInvalid: Boolean = false,
        /** Stall recovery has been exhausted. */
        val stallRecoveryExhausted: Boolean = false,
    ) : PlaybackFailure
}
