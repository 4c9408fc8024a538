/*
 * Stores the preferred engine and an IJK codec mode int in SharedPreferences. The engine
 * preference is also held in a StateFlow so observers see changes, while codecMode is read from
 * preferences on every access.
 */
package com.garlenex.player.config

import android.content.Context
import com.garlenex.player.engine.EngineType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 播放器的用户设置：首选引擎与 IJK 解码模式（[com.garlenex.player.internal.IjkBridge.CodecMode] 的 ordinal），
 * 存于私有 SharedPreferences。
 */
class SettingsManager(context: Context) {
    private val prefs = context.getSharedPreferences("GarlenexSettings", Context.MODE_PRIVATE)

    /**
     * If no name is stored, or the stored name matches no EngineType, the preference starts as
     * AUTO.
     */
    private val _enginePreference = MutableStateFlow(
        prefs.getString(KEY_ENGINE, null)
            ?.let { name -> EngineType.entries.firstOrNull { it.name == name } }
            ?: EngineType.AUTO
    )
    val enginePreference: StateFlow<EngineType> = _enginePreference

    val codecMode: Int get() = prefs.getInt(KEY_CODEC_MODE, 0)

    fun setEnginePreference(engine: EngineType) {
        prefs.edit().putString(KEY_ENGINE, engine.name).apply()
        // apply writes asynchronously, so observers may see the new value before the write reaches
        // disk.
        _enginePreference.value = engine
    }

    fun setCodecMode(mode: Int) {
        prefs.edit().putInt(KEY_CODEC_MODE, mode).apply()
    }

    private companion object {
        const val KEY_ENGINE = "engine_preference"
        const val KEY_CODEC_MODE = "codec_mode"
    }
}
