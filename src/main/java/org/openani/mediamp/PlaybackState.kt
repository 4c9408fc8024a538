package org.openani.mediamp

/**
 * State of a [MediampPlayer]. [isPlaying] is true only while frames advance.
 */
enum class PlaybackState(val isPlaying: Boolean) {
    /** Created or stopped: no media is playing. */
    READY(false),
    PAUSED(false),
    PLAYING(true),
    /** Paused because the buffer ran empty. */
    PAUSED_BUFFERING(false),
    FINISHED(false),
    ERROR(false),
}
