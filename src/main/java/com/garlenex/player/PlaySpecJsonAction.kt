/*
 * Parses a JSON media spec on invocation and plays it, reporting any exception to listeners as
 * PlaybackFailed.
 */
package com.garlenex.player

import com.garlenex.player.spec.GarlenexMediaSpec
import kotlin.jvm.functions.Function0

internal class PlaySpecJsonAction(private val player: GarlenexPlayer, private val jsonStr: String) : Function0<Unit> {
    override operator fun invoke() {
            try {
                val spec = GarlenexMediaSpec.fromJson(jsonStr)
                // The catch also covers exceptions thrown by play(spec), not only parsing.
                player.play(spec)
            } catch (e: Exception) {
                player.listeners.forEach { it.onError(GarlenexError.PlaybackFailed("Spec 解析崩溃: ${e.message}")) }
            }
        }
}
