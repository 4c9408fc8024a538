/*
 * Turns an exception from a failed engine fallback into an analytics callback that reports a
 * PlaybackFailed error.
 */
package com.garlenex.player

import kotlin.jvm.functions.Function2

internal class FallbackFailedPlayerError(private val error: Exception) : Function2<GarlenexAnalyticsListener, GarlenexAnalyticsListener.EventTime, Unit> {
    override operator fun invoke(
        l: GarlenexAnalyticsListener,
        et: GarlenexAnalyticsListener.EventTime
    ) {
        // Kotlin string concatenation of a null message yields the text null.
        l.onPlayerError(et, GarlenexError.PlaybackFailed("Engine fallback failed: " + error.message))
    }
}
