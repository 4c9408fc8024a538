/*
 * Builds a snapshot of process facts for crash reports using only static Android calls, so no
 * Context is needed. Each fact is read inside its own runCatching, so a call that throws only
 * leaves its own field null and never stops the snapshot from being built.
 */
package com.yy.myuko.shared.data.crash.platform

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import com.yy.myuko.shared.domain.crash.model.CrashEnvironment
import com.yy.myuko.shared.domain.crash.model.CrashEnvironmentProvider

/** The process facts Android gives without a context; each one that cannot be read stays null. */
object PlatformCrashEnvironmentProvider : CrashEnvironmentProvider {
    override fun current(): CrashEnvironment {
        // getMyMemoryState fills a fresh RunningAppProcessInfo in place; if it throws, memory is
        // null and foreground ends up null as well.
        val memory = runCatching { ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState) }.getOrNull()
        // Foreground treats an importance of 0 or below as unknown and gives null. Otherwise it is
        // true when importance is at most IMPORTANCE_VISIBLE (for example IMPORTANCE_FOREGROUND)
        // and false for anything less important. processName is null below API 28.
        return CrashEnvironment(
            processName = runCatching { if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else null }.getOrNull(),
            pid = runCatching { Process.myPid() }.getOrNull(),
            processUptimeMs = runCatching { SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() }.getOrNull(),
            abi = runCatching { Build.SUPPORTED_ABIS.firstOrNull() }.getOrNull(),
            is64Bit = runCatching { Process.is64Bit() }.getOrNull(),
            pageSize = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrNull(),
            foreground = memory?.importance?.takeIf { it > 0 }?.let { it <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE },
        )
    }
}
