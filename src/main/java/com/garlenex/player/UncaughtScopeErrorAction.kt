package com.garlenex.player

import kotlin.jvm.functions.Function0

/**
 * Handles a throwable that escaped the player scope. If the player is still in
 * `PREPARING` state, flip to ERROR and notify listeners with a stamped
 * `[no-fallback:scope_uncaught]` message.
 */
internal class UncaughtScopeErrorAction(private val player: GarlenexPlayer, private val t: Throwable) : Function0<Unit> {
    override operator fun invoke() {
            // Outside PREPARING the throwable is dropped with no state change and no notification.
            if (player._state == PlayState.PREPARING) {
                player.updateState(PlayState.ERROR)
                val stamped = GarlenexError.PlaybackFailed(
                    "[no-fallback:scope_uncaught] ${t.javaClass.simpleName}: ${t.message}"
                )
                // runCatching keeps one failing listener from skipping the rest.
                player.listeners.forEach { runCatching { it.onError(stamped) } }
            }
        }
}
