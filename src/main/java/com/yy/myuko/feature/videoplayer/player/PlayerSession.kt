package com.yy.myuko.feature.videoplayer.player

/** Decode path a play should prefer. */
enum class DecodePriority {
    HARDWARE,
    SOFTWARE,
}

/** Where the player is in a play's life. */
internal sealed interface PlayerStage {
    data object Idle : PlayerStage
    data object Preparing : PlayerStage
    data object Playing : PlayerStage
    data object Released : PlayerStage
}

/** The play session the player runs. */
internal data class ActiveSession(
    val sessionId: Long,
    val uri: String,
)
