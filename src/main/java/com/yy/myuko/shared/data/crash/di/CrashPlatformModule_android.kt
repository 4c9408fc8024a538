package com.yy.myuko.shared.data.crash.di

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.data.crash.exitinfo.AndroidExitInfoSource
import com.yy.myuko.shared.data.crash.exitinfo.AnrTraceSpool
import com.yy.myuko.shared.data.crash.exitinfo.EarlyRunStampFile
import com.yy.myuko.shared.data.crash.exitinfo.ExitInfoCollector
import com.yy.myuko.shared.data.crash.exitinfo.ExitReportBase
import com.yy.myuko.shared.data.crash.exitinfo.InProcessNativeCrashFiles
import com.yy.myuko.shared.data.crash.exitinfo.InProcessNativeCrashSource
import com.yy.myuko.shared.data.crash.exitinfo.SharedPrefsExitInfoCursor
import com.yy.myuko.shared.data.crash.local.CrashBreadcrumbFiles
import com.yy.myuko.shared.data.crash.local.CrashReportFileStore
import com.yy.myuko.shared.data.crash.platform.EarlyCrashPhase
import com.yy.myuko.shared.data.crash.platform.PlatformCrashEnvironmentProvider
import com.yy.myuko.shared.data.crash.platform.UncaughtHandlerChain
import com.yy.myuko.shared.domain.crash.CrashTraceAttachments
import com.yy.myuko.shared.domain.crash.model.CrashExitInfoCollector
import java.io.File
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Android 错误监控 platform 模块。
 *
 * Binds `AnrTraceSpool` (also exposed as `CrashTraceAttachments`) and the
 * Android `CrashExitInfoCollector`.
 */
val CrashPlatformModule: Module = module {
    // The spool keeps its files under filesDir/crash-anr-traces, and this one instance is also
    // handed to the collector as anrTraces.
    single<AnrTraceSpool> { AnrTraceSpool(File(get<Context>().filesDir, "crash-anr-traces")) }
    // Resolving AnrTraceSpool here makes both bindings return the same spool, not a second spool
    // over the same directory.
    single<CrashTraceAttachments> { get<AnrTraceSpool>() }
    // 单一 ExitInfoCollector：InProcessNativeCrashSource 包装 AndroidExitInfoSource，
    // 并合并 filesDir/native-crash 下本进程的 native crash 文件。
    // get<DeviceProvider>() 可空（getOrNull），缺失时回退到 Build 字段。cursor 用 SharedPreferences。
    single<CrashExitInfoCollector> {
        val context = get<Context>()
        // Without a DeviceProvider, appVersion is an empty string while baseVersionName and
        // hotplugVersion are null; blank provider values also become null for those two.
        val pvdr = getOrNull<DeviceProvider>() // feature.deviceinfo.DeviceProvider
        // The provider lambdas run each time the collector calls them, but breadcrumbs takes
        // myPid() once when this singleton is built. processStartWallMsProvider turns uptime into
        // wall time: 5,000 ms since process start at wall time T gives T minus 5,000.
        val exitInfoCollector = ExitInfoCollector(
            source = InProcessNativeCrashSource(
                delegate = AndroidExitInfoSource(context),
                crashes = {
                    InProcessNativeCrashFiles.drain(File(context.filesDir, "native-crash"))
                },
                mainProcessName = context.packageName,
            ),
            cursor = SharedPrefsExitInfoCursor(context),
            store = get<CrashReportFileStore>(),
            base = {
                val env = PlatformCrashEnvironmentProvider.current()
                ExitReportBase(
                    appVersion = pvdr?.appVersion ?: "",
                    osVersion = pvdr?.osVersion ?: Build.VERSION.RELEASE ?: "",
                    deviceModel = pvdr?.deviceModel ?: Build.MODEL ?: "",
                    hotplugVersion = pvdr?.hotplugVersion?.takeIf { it.isNotBlank() },
                    abi = env.abi,
                    is64Bit = env.is64Bit,
                    pageSize = env.pageSize,
                    baseVersionName = pvdr?.appVersion?.takeIf { it.isNotBlank() },
                    baseVersionCode = env.baseVersionCode,
                )
            },
            firstRunSinceMs = {
                // 取 lastUpdateTime 与 24 小时前两者中较大者
                val now = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
                val updated = runCatching {
                    // Any failure here becomes null and falls back to the 24-hour-ago value. A
                    // last update 3 days ago yields 24 hours ago; one 2 hours ago yields 2 hours
                    // ago.
                    context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
                }.getOrNull()
                maxOf(updated ?: now, now)
            },
            pid = { android.os.Process.myPid() },
            breadcrumbs = CrashBreadcrumbFiles(
                directory = File(context.filesDir, "crash-breadcrumbs"),
                pid = android.os.Process.myPid(),
            ),
            hookChain = { UncaughtHandlerChain.describe() },
            phase = { EarlyCrashPhase.current },
            processStartWallMs = {
                val elapsedStart = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
                System.currentTimeMillis() - elapsedStart
            },
            patchLoadedVersion = { ClientBuildInfo.loadedPatchVersion },
            earlyPreviousRun = { EarlyRunStampFile.readPrevious(context.filesDir) },
            anrTraces = get<AnrTraceSpool>(),
        )
        exitInfoCollector
    }
}
