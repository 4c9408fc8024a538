package com.yy.myuko.feature.videoplayer.data

/** How an engine fallback ended; [wireValue] is what reports send. */
enum class EngineFallbackResult(val wireValue: String) {
    /** The new engine rendered. */
    Recovered("recovered"),
    /** Playback failed after the fallback. */
    Error("error"),
    /** The app left the failing line for another. */
    SwitchedLine("switched_line"),
}
