/*
 * Analytics callback reporting a quality change to a listener, labelled from the chosen play item.
 */
package com.garlenex.player

import com.garlenex.player.lua.LuaScriptEngine
import kotlin.jvm.functions.Function2

internal class QualityChangedAction(private val chosen: LuaScriptEngine.PlayItem) : Function2<GarlenexAnalyticsListener, GarlenexAnalyticsListener.EventTime, Unit> {
    override operator fun invoke(
        l: GarlenexAnalyticsListener,
        et: GarlenexAnalyticsListener.EventTime
    ) {
        // A blank or whitespace-only name falls back to the height, so height 720 gives "720p".
        l.onQualityChanged(
            et,
            chosen.name.ifBlank { "${chosen.height}p" },
        )
    }
}
