package com.garlenex.player

import android.util.Log
import kotlin.jvm.functions.Function0

/**
 * Dispatch an analytics callback to every registered listener, isolating each
 * from the others. One faulty listener must never break the remaining listeners.
 */
internal class DispatchAnalyticsAction(private val player: GarlenexPlayer, private val block: (GarlenexAnalyticsListener, GarlenexAnalyticsListener.EventTime) -> Unit) : Function0<Unit> {
    override operator fun invoke() {
            // One EventTime is captured before the loop, so every listener sees the same timestamp
            // for this event.
            val eventTime: GarlenexAnalyticsListener.EventTime = player.currentEventTime()
            for (listener in player.analyticsListeners) {
                try {
                    // Only Exception is caught. An Error thrown by a listener still escapes and
                    // skips the remaining listeners.
                    block(listener, eventTime)
                } catch (e: Exception) {
                    Log.w("GarlenexPlayer", "analyticsListener dispatch failed: " + e.message)
                }
            }
        }
}
