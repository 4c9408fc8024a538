package com.yy.myuko.core.bundle

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Classifies the most recent recorded exit of this app's main process among the last eight records.
 * Crash, native crash, ANR and initialization failure count as CRASH, any other reason as NOT_CRASH.
 * Below API 30, without a matching record, or on any failure the result is UNKNOWN.
 */
object PreviousExitReader {
    fun read(context: Context): BundleSlots.PreviousExit {
        // getHistoricalProcessExitReasons and ApplicationExitInfo require API 30.
        if (Build.VERSION.SDK_INT < 30) return BundleSlots.PreviousExit.UNKNOWN
        return runCatching {
            val am = context.getSystemService(ActivityManager::class.java) ?: return BundleSlots.PreviousExit.UNKNOWN
            // pid 0 requests every process of the package, so records from other processes are
            // filtered out by name. Only the eight newest records are searched.
            val latest = am.getHistoricalProcessExitReasons(context.packageName, 0, 8).firstOrNull {
                it.processName == context.packageName
            } ?: return BundleSlots.PreviousExit.UNKNOWN
            when (latest.reason) {
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                -> BundleSlots.PreviousExit.CRASH

                else -> BundleSlots.PreviousExit.NOT_CRASH
            }
        }.getOrDefault(BundleSlots.PreviousExit.UNKNOWN)
    }
}
