package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.PlayOption

/**
 * What a play needs to be restarted once when its startup is cut off: the session and kernel URI it
 * was played with, the gateway that opened it (compared by identity) and its play option.
 * [used] turns true with the one restart attempt.
 */
internal class StartupCutRestart(
    val sessionId: Long,
    val kernelUri: String,
    val gateway: Any,
    val option: PlayOption,
) {
    @Volatile
    var used: Boolean = false
}

/** How a startup-cut restart ended; [reason] is the word the logs use. */
internal enum class StartupCutRestartOutcome(val reason: String) {
    RESTARTED("restarted"),
    PLAY_FAILED("play_failed"),
    STALE_GATEWAY("stale_gateway"),
    FIRST_FRAME("first_frame"),
    ALREADY_RESTARTED("already_restarted"),
}
