package com.yy.myuko.shared.data.crash.exitinfo

import android.content.Context

/**
 * What [ExitInfoCollector] remembers between runs: the timestamp of the newest exit record it has
 * handled (0 or less when it never ran) and the stamp of the run that wrote it last.
 */
interface ExitInfoCursor {
    fun lastSeenExitTs(): Long

    fun saveLastSeenExitTs(timestamp: Long)

    fun lastRunStamp(): RunStamp?

    fun saveRunStamp(stamp: RunStamp)
}

/** The cursor in the app's `crash_exit_info` preferences; the run stamp is kept in [EarlyRunStampFile]'s text form. */
class SharedPrefsExitInfoCursor(context: Context) : ExitInfoCursor {
    private val prefs = context.getSharedPreferences("crash_exit_info", Context.MODE_PRIVATE)

    override fun lastSeenExitTs(): Long = prefs.getLong(KEY_LAST_SEEN, 0L)

    override fun saveLastSeenExitTs(timestamp: Long) {
        prefs.edit().putLong(KEY_LAST_SEEN, timestamp).apply()
    }

    override fun lastRunStamp(): RunStamp? = prefs.getString(KEY_RUN_STAMP, null)?.let(EarlyRunStampFile::decode)

    override fun saveRunStamp(stamp: RunStamp) {
        prefs.edit().putString(KEY_RUN_STAMP, EarlyRunStampFile.encode(stamp)).apply()
    }

    private companion object {
        const val KEY_LAST_SEEN = "last_seen_exit_ts"
        const val KEY_RUN_STAMP = "run_stamp"
    }
}
