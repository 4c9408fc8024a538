/*
 * Reads this app's recent process-exit records from the system and maps each one to an ExitRecord.
 * It returns an empty list below Android 11 (API 30) or when ActivityManager is unavailable. The
 * trace stream is not opened here; each record gets a lambda that opens it when called.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * 读出本进程最近的 [ActivityManager.getHistoricalProcessExitReasons]（最多 16 条）；
 * API 30 以下返回空。
 */
class AndroidExitInfoSource(private val context: Context) : ExitInfoSource {

    override fun recentExits(): List<ExitRecord> {
        // The version check must run first so that read(), which calls an API 30 method, is never
        // reached on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        return read()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun read(): List<ExitRecord> {
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // 只查本包，pid 传 0 表示不按进程过滤
        return am.getHistoricalProcessExitReasons(context.packageName, 0, 16).map { ai ->
            ExitRecord(
                pid = ai.pid,
                processName = ai.processName,
                reason = ai.reason,
                status = ai.status,
                description = ai.description,
                timestamp = ai.timestamp,
                importance = ai.importance,
                pss = ai.pss,
                rss = ai.rss,
                openTrace = { ai.traceInputStream },
            )
        }
    }

    private companion object
}
