package com.yy.myuko.feature.videoplayer.player

/** Render mode a user or the device default picks. */
enum class RenderMode(val code: String) {
    DIRECT("direct"),
    GL("gl"),
}

/** Render-mode menu entries; AUTO leaves the choice to the player. */
enum class RenderModeChoice(val code: String) {
    AUTO("auto"),
    DIRECT("direct"),
    GL("gl"),
}

/** Which devices get direct-out by default. */
enum class DirectOutDefaultPolicy {
    /** Only devices the legacy rules allow. */
    LEGACY,
    /** Every device the SDK allows. */
    ALL,
}

/** Remembers when the render-mode prompt was shown, per mode. */
interface PromptQuotaStore {
    fun markShown(mode: String, nowMs: Long)
}
