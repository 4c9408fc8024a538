/*
 * Runs best-effort startup diagnostics. install sets up the ring log and facts on the calling
 * thread, then hands export cleanup, config loading, the native-crash probe and Sentry init to a
 * daemon thread. Results go into DiagHub fields that other code reads, and bootChecksGate lets
 * callers off the main thread wait for that work. Each stage is wrapped in runCatching, so a
 * failure only logs a warning and later stages still run.
 */
package com.yy.myuko.shared.data.diag

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Looper
import com.yy.myuko.component.sentry.DiagSentryBoot
import com.yy.myuko.component.sentry.DiagSentryConfig
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.app.ClientBuildInfo
import java.io.File
import kotlinx.io.files.Path

/**
 * Android 应用启动期诊断初始化。
 * everything is best-effort，任何异常都被吞掉。
 */
internal object DiagBoot {
    private val log = logger("Diag")
     fun install(app: Application) {
        // ring log 同步初始化；其余检查（清理/probe/sentry）全在 boot thread。
        val logDir = runCatching { File(app.filesDir, "diag") }.getOrNull()
        // If the directory could not be built, DiagLog.install gets null. If install throws,
        // ringLog stays null and the boot log later reports ring_file=unsupported.
        val ringLog = runCatching { DiagLog.install(logDir?.let { SystemPath(Path(it.absolutePath)) }) }.getOrNull()
        val facts = AndroidDiagFacts(app, ringLog)
        DiagHub.facts = facts
        // Marked as a daemon thread so a stuck check does not keep the JVM from exiting.
        val bootThread = Thread({ bootChecks(app, ringLog, facts) }, "diag-boot").apply { isDaemon = true }
        // 非主线程调用时最多等待 boot thread 5s；主线程不等待。
        DiagHub.bootChecksGate = {
            if (Looper.myLooper() != Looper.getMainLooper()) runCatching { bootThread.join(5_000) }
        }
        // 线程无法启动时就地执行检查。
        if (runCatching { bootThread.start() }.exceptionOrNull() != null) bootChecks(app, ringLog, facts)
    }

    private fun bootChecks(app: Application, ringLog: RingLog?, facts: AndroidDiagFacts) {
        // 0. 启动时清理上次留下的导出目录。
         runCatching { DiagExportFiles.clearStaleOnBoot(File(app.cacheDir, "diag-export")) }
         runCatching { DiagExportFiles.clearStaleOnBoot(DiagShareRoute.hotplugCopyDir(app.cacheDir)) }
        runCatching {
             val store = PrefsDiagBootStore(app)
             DiagHub.bootStore = store
            // 1. per-boot config：BuildConfig(diag.dsn.primary/backup)；store.load() 的 config
            //    存在时覆盖它（DSN 为 null 时保留 BuildConfig 的值）。
            var cfg = DiagBootConfig(
                enabled = true,
                dsnPrimary = MyukoBuildConfig.properties["diag.dsn.primary"]?.ifBlank { null },
                dsnBackup = MyukoBuildConfig.properties["diag.dsn.backup"]?.ifBlank { null },
            )
            // This is published before store.load(), so DiagHub.bootConfig holds the
            // build-property config. The merged cfg is not written back.
            DiagHub.bootConfig = cfg
            store.load()?.let { remote ->
                cfg = remote.copy(
                    dsnPrimary = remote.dsnPrimary ?: cfg.dsnPrimary,
                    dsnBackup = remote.dsnBackup ?: cfg.dsnBackup,
                )
            }
            // For example, a null primary and a blank backup give noDsn=true, so Sentry is skipped
            // with sentry_reason=no_dsn.
            val noDsn = cfg.dsnPrimary.isNullOrBlank() && cfg.dsnBackup.isNullOrBlank()
            // The class lookup only runs when diagnostics are enabled and a DSN exists, so the off
            // paths never load Sentry classes.
            val sentryClassPresent = cfg.enabled && !noDsn && classPresent("io.sentry.android.core.SentryAndroid")
            val ndkLastRun = store.ndkLastRun()
            // 2. native 崩溃仅看 historical 退出事实。
            runCatching { checkNativeCrash(app, store, ndkLastRun) }.onFailure {
                log.w { "diag native crash probe failed ${it::class.simpleName}" }
            }
            // 3. Sentry init（best-effort）。no-DSN / disabled 不碰 Sentry class。
            val sentryInit = when {
                !cfg.enabled -> mapOf("sentry" to "off", "sentry_reason" to "diag_disabled")
                noDsn -> mapOf("sentry" to "off", "sentry_reason" to "no_dsn")
                !sentryClassPresent -> mapOf("sentry" to "unavailable")
                else -> DiagSentryBoot.init(
                    app,
                    DiagSentryConfig(
                        cfg.dsnPrimary,
                        cfg.dsnBackup,
                        MyukoBuildConfig.profile.toString(),
                        // 版本名 + 已加载的 patch 版本（无则 base）
                        "${MyukoBuildConfig.versionName}+${ClientBuildInfo.loadedPatchVersion ?: "base"}",
                        ndkLoadable(),
                        File(app.filesDir, "diag-outbox"),
                        DiagRedact::line,
                    ),
                )
            }
            facts.sentryInit = sentryInit
            // Saves the init result's ndk entry, else its sentry entry, else "off". The next boot
            // reads this back as ndkLastRun.
            store.saveNdkState(facts.sentryInit["ndk"] ?: facts.sentryInit["sentry"] ?: "off")
        }.onFailure { log.w { "diag boot failed ${it::class.simpleName}" } }
        // ring_file is unsupported with no usable file, probing until the file probe finishes, and
        // ok after that.
        val ringState = when {
            ringLog == null || !ringLog.fileUsable -> "unsupported"
            !ringLog.fileProbed -> "probing"
            else -> "ok"
        }
        log.i { "diag_boot ring_file=$ringState ${facts.sentryInit}" }
    }

    /** boot 诊断：从历史进程退出记录判断上次是否 native 崩溃。 */
    private fun checkNativeCrash(app: Application, store: PrefsDiagBootStore, ndkLastRun: String?) {
        val latestNativeExitMs = if (Build.VERSION.SDK_INT >= 30) {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks for at most 16 recent exit records. A pid of 0 means every process of the
            // package.
            am.getHistoricalProcessExitReasons(app.packageName, 0, 16)
                .filter {
                    // Only native crashes of the main process count; crashes of processes with
                    // other names are ignored.
                    it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && it.processName == app.packageName
                }
                .maxOfOrNull { it.timestamp }
        } else null
        // sentry-native 的 last_crash 标记存在，或 outbox 非空。
        val sentryHome = File(app.cacheDir, "sentry")
        // The last argument is true when sentry-native left a last_crash marker or the outbox has
        // any entry.
        val native = NativeCrashSuspect.decide(
            latestNativeExitMs,
            store.nativeExitSeen(),
            ndkLastRun,
            File(sentryHome, ".sentry-native/last_crash").exists() ||
                (File(sentryHome, "outbox").list()?.isNotEmpty() == true),
        )
        // Stores the exit time that decide reports as seen, so the next boot passes it back as
        // nativeExitSeen.
        store.saveNativeExitSeen(native.seenExitMs)
        native.detail?.let {
            DiagHub.bootFinding = it
            log.w { "diag native_crash_suspected $it" }
            // boot finding 在 taken 之后才出现时，立即补报。
            if (DiagHub.bootFindingTaken) {
                DiagHub.reporter?.let { reporter ->
                    log.i { "diag native_crash_suspected late_report" }
                    reporter.reportBootFinding()
                }
            }
        }
    }

    /**
     * runCatching catches every Throwable, so both ClassNotFoundException and linkage errors give
     * false.
     */
    private fun classPresent(name: String): Boolean = runCatching { Class.forName(name) }.isSuccess

    /** 预先检查 sentry native 库能否加载。 */
    private fun ndkLoadable(): Boolean {
        if (!classPresent("io.sentry.android.ndk.SentryNdk")) return false
        return runCatching {
            // Both libraries must load; a failure from either one makes ndkLoadable return false.
            System.loadLibrary("sentry")
            System.loadLibrary("sentry-android")
        }.isSuccess
    }
}
