package com.garlenex.player

/** State of the [GarlenexPlayer] state machine. */
enum class PlayState {
    IDLE,
    PREPARING,
    PREPARED,
    BUFFERING,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR,
}
