package com.yy.myuko.shared.data.diag

import android.content.Context

/**
 * What the diagnostics boot keeps between runs, in the "diag_boot" preferences: the last remote
 * boot config, the NDK state of the last run and the newest native exit already looked at.
 */
class PrefsDiagBootStore(context: Context) {
    private val prefs = context.getSharedPreferences("diag_boot", Context.MODE_PRIVATE)

    fun load(): DiagBootConfig? {
        if (!prefs.contains(KEY_ENABLED)) return null
        return DiagBootConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, true),
            dsnPrimary = prefs.getString(KEY_DSN_PRIMARY, null),
            dsnBackup = prefs.getString(KEY_DSN_BACKUP, null),
        )
    }

    fun save(config: DiagBootConfig) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, config.enabled)
            .putString(KEY_DSN_PRIMARY, config.dsnPrimary)
            .putString(KEY_DSN_BACKUP, config.dsnBackup)
            .apply()
    }

    fun ndkLastRun(): String? = prefs.getString(KEY_NDK, null)

    fun saveNdkState(state: String) {
        prefs.edit().putString(KEY_NDK, state).apply()
    }

    fun nativeExitSeen(): Long? = if (prefs.contains(KEY_EXIT_SEEN)) prefs.getLong(KEY_EXIT_SEEN, 0L) else null

    fun saveNativeExitSeen(exitMs: Long) {
        prefs.edit().putLong(KEY_EXIT_SEEN, exitMs).apply()
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_DSN_PRIMARY = "dsn_primary"
        const val KEY_DSN_BACKUP = "dsn_backup"
        const val KEY_NDK = "ndk_last_run"
        const val KEY_EXIT_SEEN = "native_exit_seen"
    }
}
