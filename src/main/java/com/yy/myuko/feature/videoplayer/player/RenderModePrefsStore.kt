/*
 * Keeps one render mode under a single key, stored as its code. load turns a missing or unknown
 * code into null, and clear removes the key so that load returns null again.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.Context

/** The user's render mode in the app's shared preferences. */
internal class RenderModePrefsStore(context: Context) : RenderModeStore.Store {
    /**
     * Lazy, so the preferences file is opened only on first use.
     */
    private val prefs by lazy {
        context.applicationContext.getSharedPreferences("player_render_mode", Context.MODE_PRIVATE)
    }

    override fun load(): RenderMode? =
        prefs.getString(KEY_MODE, null)?.let { code -> RenderMode.entries.firstOrNull { it.code == code } }

    override fun save(mode: RenderMode) {
        prefs.edit().putString(KEY_MODE, mode.code).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_MODE).apply()
    }

    private companion object {
        const val KEY_MODE = "mode"
    }
}
