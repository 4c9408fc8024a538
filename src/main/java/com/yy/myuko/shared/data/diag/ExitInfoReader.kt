package com.yy.myuko.shared.data.diag

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** The app's recent process exits (API 30+), one line each, newest first; null where the platform has none. */
object ExitInfoReader {
    fun dump(context: Context, max: Int = 8): List<String>? {
        if (Build.VERSION.SDK_INT < 30) return null
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        return runCatching {
            am.getHistoricalProcessExitReasons(context.packageName, 0, max).map {
                "ts=${it.timestamp} reason=${it.reason} status=${it.status} importance=${it.importance} " +
                    "process=${it.processName} desc=${it.description ?: "-"}"
            }
        }.getOrNull()
    }
}
