package com.yy.myuko.core.platform

/**
 * Debug-build override of the background heartbeat interval, read from the build property
 * `debug.heartbeat.backgroundIntervalMs`; other builds keep [defaultMs].
 */
object DebugHeartbeat {
    fun backgroundIntervalMs(defaultMs: Long): Long {
        if (!MyukoBuildConfig.isDebug()) return defaultMs
        return MyukoBuildConfig.get("debug.heartbeat.backgroundIntervalMs")?.toLongOrNull() ?: defaultMs
    }
}

/**
 * Debug-build switch that forces hotplug patches mandatory, read from the build property
 * `debug.mandatory.mode`; null (off) outside debug builds.
 */
object DebugMandatory {
    enum class Mode { FORCE, BAD_MD5 }

    fun current(): Mode? {
        if (!MyukoBuildConfig.isDebug()) return null
        val name = MyukoBuildConfig.get("debug.mandatory.mode") ?: return null
        return Mode.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
