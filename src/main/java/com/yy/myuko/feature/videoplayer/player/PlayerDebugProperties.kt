package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.Properties

/**
 * Player switches for debugging, read only in a debuggable app: from a system property [key], or
 * else from the same key in a properties file among the app's assets.
 */
object PlayerDebugProperties {
    fun isEnabled(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** The value of [key]; null when disabled, unset or blank. */
    fun read(context: Context, key: String = "", localDebugPropertiesAssetName: String = ""): String? {
        if (!isEnabled(context) || key.isBlank()) return null
        return systemProperty(key)
            ?: localDebugPropertiesAssetName.takeIf { it.isNotBlank() }?.let { name ->
                runCatching {
                    context.assets.open(name).use { Properties().apply { load(it) } }.getProperty(key)
                }.getOrNull()?.takeIf { it.isNotBlank() }
            }
    }

    /** [read] as a number; 0 when absent or not a number. */
    fun readLong(context: Context, key: String = "", localDebugPropertiesAssetName: String = ""): Long =
        read(context, key, localDebugPropertiesAssetName)?.trim()?.toLongOrNull() ?: 0L

    /** The device's board platform (SoC family), or null. */
    fun boardPlatform(): String? = systemProperty("ro.board.platform")

    private fun systemProperty(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
