package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.engine.EngineType

/** The feature module that ships the main player engine. */
internal const val MAIN_FEATURE_MODULE = "main"

/**
 * Which feature module ships each engine: Media3 comes with the app's main module, the native
 * engines with their own. AUTO is no engine and has none.
 */
internal object PlayerModuleRoles {
    fun moduleFor(engine: EngineType): String? = when (engine) {
        EngineType.MEDIA3 -> MAIN_FEATURE_MODULE
        EngineType.MAO -> "mao"
        EngineType.IJK -> "ijk"
        EngineType.AUTO -> null
    }
}
