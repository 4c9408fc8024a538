package com.yy.myuko.feature.videoplayer.player

import android.content.Context

/** When each render mode prompt was last shown (wall-clock ms), in the app's shared preferences. */
internal class RenderModePromptPrefsStore(context: Context) : PromptQuotaStore {
    private val prefs by lazy {
        context.applicationContext.getSharedPreferences("player_render_mode_prompt", Context.MODE_PRIVATE)
    }

    override fun markShown(mode: String, nowMs: Long) {
        prefs.edit().putLong(KEY_PREFIX + mode, nowMs).apply()
    }

    /** When the prompt for [mode] was last shown; null if never. */
    fun lastShownMs(mode: String): Long? =
        prefs.getLong(KEY_PREFIX + mode, -1L).takeIf { it >= 0L }

    private companion object {
        const val KEY_PREFIX = "shown_"
    }
}
