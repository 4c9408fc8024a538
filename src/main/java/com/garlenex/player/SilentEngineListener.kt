package com.garlenex.player

import com.garlenex.player.engine.PlayEngine

/**
 * Silent listener for the zombie engine during a decoder hot-swap.
 * Prevents zombie engine callbacks from propagating; errors are only logged.
 */
class SilentEngineListener(private val player: GarlenexPlayer) : PlayEngine.EngineListener {
    /**
     * Every callback except onError is a no-op, so the old engine cannot change player state
     * during the swap.
     */
    override fun onPrepared() {}
        override fun onBuffering() {}
        override fun onCompleted() {}
        override fun onError(code: Int, message: String) {
            // The zombie old engine misfiring is expected. Log it only — do NOT
            // propagate it.
            player.container.tracer.log("hot_swap_zombie_error", "suppressed $code: $message")
        }
        override fun onPlaying() {}
        override fun onPaused() {}
    }
