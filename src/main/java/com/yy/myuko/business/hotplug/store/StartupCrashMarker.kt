package com.yy.myuko.business.hotplug.store

import android.content.Context

/** When the last launch with a patch crashed at start (and the patch was cleared). */
class StartupCrashMarker internal constructor(private val prefs: android.content.SharedPreferences) {
    /** The time of the crash, or null when none is recorded. */
    fun read(): Long? = prefs.getLong(KEY, 0L).takeIf { it > 0L }

    fun write(atMillis: Long) {
        // Written synchronously: the process may be about to die.
        prefs.edit().putLong(KEY, atMillis).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "startup_crash_at"
    }
}

@JvmName("createStartupCrashMarkerOf")
fun Context.createStartupCrashMarker(): StartupCrashMarker = createStartupCrashMarker(this)

fun createStartupCrashMarker(context: Context): StartupCrashMarker =
    StartupCrashMarker(context.getSharedPreferences("hotplug_startup_crash", Context.MODE_PRIVATE))
