package com.yy.myuko.shared.data.danmaku.local

import com.russhwolf.settings.Settings

/**
 * A synchronous copy of the danmaku on/off switch, kept in [Settings] so a screen can show the
 * last known value on its first frame, before the danmaku config flow has emitted.
 *
 * [read] gives null until a value was written once.
 */
class DanmakuEnabledMirror(factory: Settings.Factory) {
    private val settings: Settings = factory.create("danmakuEnabledMirror")

    fun read(): Boolean? = settings.getBooleanOrNull(KEY_ENABLED)

    fun write(enabled: Boolean) {
        settings.putBoolean(KEY_ENABLED, enabled)
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
    }
}
