package com.garlenex.player

import kotlin.jvm.functions.Function0

/** Pause playback.
     *
     * Clears the `pausedByAudioFocus` / `pausedByLifecycle` flags so an explicit
     * `pause()` always wins over the auto-resume paths. */
internal class PauseAction(private val player: GarlenexPlayer) : Function0<Unit> {
    override operator fun invoke() {
            if (player.pausedByAudioFocus || player.pausedByLifecycle) {
                player.container.tracer.log(
                    "pause_clears_auto_resume",
                    "focus=${player.pausedByAudioFocus} lifecycle=${player.pausedByLifecycle} " +
                    "state=${player._state} w10_b_sleep_timer"
                )
            }
            // Both flags are cleared even when neither was set, so neither auto-resume path
            // restarts playback after an explicit pause.
            player.pausedByAudioFocus = false
            player.pausedByLifecycle = false
            player.pauseInternal()
        }
}
