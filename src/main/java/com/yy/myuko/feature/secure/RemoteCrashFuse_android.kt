package com.yy.myuko.feature.secure

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Reads recent exit history on API 30+; empty below API 30, null without an ActivityManager. */
internal fun readExitRecords(context: Context): List<ProcessExitRecord>? {
    // getHistoricalProcessExitReasons exists only from API 30, so older devices report no history
    // instead of failing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val manager = context.getSystemService(ActivityManager::class.java) ?: return null

    // pid 0 asks for every process of this package; at most 16 recent records are returned.
    return manager.getHistoricalProcessExitReasons(context.packageName, 0, 16)
        .map { exit ->
            ProcessExitRecord(
                processName = exit.processName,
                reason = exit.reason,
                timestampMs = exit.timestamp,
                status = exit.status
            )
        }
}

/** Uses `longVersionCode` on API 28+ and the legacy `versionCode` below. */
@Suppress("DEPRECATION")
internal fun readVersionCode(context: Context): Long? {
    val info = context.packageManager.getPackageInfo(context.packageName, 0) ?: return null
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        info.versionCode.toLong()
    }
}
