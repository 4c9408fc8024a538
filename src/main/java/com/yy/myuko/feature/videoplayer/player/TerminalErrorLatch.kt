package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.PlayState

/**
 * Holds the code of the last terminal error published for the current request. While it is held,
 * a later PLAYING from the kernel is dropped, so playback does not appear to go on after the error.
 */
internal class TerminalErrorLatch {
    /** The latched error code; null when no terminal error is held. */
    @Volatile
    var code: Int? = null
        private set

    /** Latches [code] when the published error is terminal; a non-terminal error leaves the latch as it is. */
    fun onErrorPublished(code: Int, terminal: Boolean) {
        if (terminal) this.code = code
    }

    /** True when [state] is PLAYING while a terminal error is latched. */
    fun dropsState(state: PlayState): Boolean = code != null && state == PlayState.PLAYING

    /** Releases the latch and returns the code it held, or null when none was held. */
    fun clear(): Int? {
        val previous = code
        code = null
        return previous
    }
}
