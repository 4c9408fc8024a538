/*
 * Runs the app's startup as a Tinker application delegate. When the base context is attached, it
 * installs crash capture, log redaction and early Tinker hooks. In onCreate, every process runs
 * bundle launch, native crash capture, safeguards, the WebView lock probe, Tinker setup and the
 * patch self-check, timing each step with named laps on one ColdBootSeg. Only the main process
 * also starts prewarm threads and background ad-environment detection, and then builds the Koin
 * container. The Koin configuration waits up to 3 s for that detection. Post-Koin reporters and
 * trims are installed after it.
 */
package com.yy.myuko.app.tinker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.webkit.WebView
import androidx.compose.ui.text.font.createFontFamilyResolver
import com.tencent.tinker.entry.DefaultApplicationLike
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import com.yy.myuko.app.ClientBuildInfoReader
import com.yy.myuko.app.ColdBootGapProbe
import com.yy.myuko.app.ColdBootSeg
import com.yy.myuko.app.CoverRetentionTrim
import com.yy.myuko.app.EarlyCrashHook
import com.yy.myuko.app.EpisodeMemoryTrim
import com.yy.myuko.app.Media3LogRedaction
import com.yy.myuko.app.BundleRuntimeRemoteSwitch
import com.yy.myuko.app.NativeCrashCapture
import com.yy.myuko.app.SavedStateCodeStamp
import com.yy.myuko.app.StartupMarks
import com.yy.myuko.application.runMyukoApp
import com.yy.myuko.application.di.applyHoneyAdEnvironment
import com.yy.myuko.application.startup.WorkerPoolPrewarm
import com.yy.myuko.business.hotplug.core.PatchPrevExit
import com.yy.myuko.business.hotplug.core.PatchStartupSelfCheck
import com.yy.myuko.business.hotplug.core.TinkerManager
import com.yy.myuko.component.koin.KoinBootTrace
import com.yy.myuko.component.ktor.addressing.GarlenexLib
import com.yy.myuko.component.ktor.addressing.GarlenexLocalSocket
import com.yy.myuko.component.multiplatformsettings.SettingsPrewarm
import com.yy.myuko.core.bundle.BundleEventQueue
import com.yy.myuko.core.bundle.BundleRuntime
import com.yy.myuko.core.bundle.BundleProbeInstall
import com.yy.myuko.core.platform.RedactingLogWriter
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.features.SystemAudioDiagnostics
import com.yy.myuko.feature.secure.SecureRemoteGiveUp
import com.yy.myuko.feature.telemetry.collector.metric.MetricCollector
import com.yy.myuko.shared.data.ad.honey.HoneyAdEnvironmentStatus
import com.yy.myuko.shared.data.ad.honey.detectHoneyAdEnvironment
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.data.crash.platform.EarlyCrashPhase
import com.yy.myuko.shared.data.diag.DiagBoot
import com.yy.myuko.shared.domain.ad.AdSdkInitDeferral
import com.yy.myuko.shared.presentation.navigation.prewarmAppNavRoutes
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.prewarmTextPipeline
import com.yy.myuko.shared.presentation.screen.main.home.prewarmHomeTemplate
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.jetbrains.compose.resources.setResourceReaderAndroidContext
import push.PushManager

/**
 * Passes every constructor argument unchanged to DefaultApplicationLike. The tinkerResultIntent it
 * keeps is read later, in onCreate, for patch-load failures and boot diagnostics.
 */
class AppLike(
    application: Application,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent,
) : DefaultApplicationLike(
    application,
    tinkerFlags,
    tinkerLoadVerifyFlag,
    applicationStartElapsedTime,
    applicationStartMillisTime,
    tinkerResultIntent,
) {
    private val logger = logger("AppLike")

    /**
     * The crash hook goes in before the JNA bootstrap and before super, so crashes in either are
     * captured. Its patch load state and version come from lambdas that query
     * TinkerApplicationHelper when they are invoked.
     */
    override fun onBaseContextAttached(base: Context?) {
        // 最早的崩溃捕获,附带当前 tinker 补丁的加载状态与版本
        EarlyCrashHook.install(base) {
            EarlyCrashHook.patchLoadedVersionOf(
                { TinkerApplicationHelper.isTinkerLoadSuccess(this) },
                { TinkerApplicationHelper.getCurrentVersion(this) },
            )
        }
        JnaDispatchBootstrap.install(this, base)
        super.onBaseContextAttached(base)
        RedactingLogWriter.install()
        Media3LogRedaction.install()
        base?.applicationInfo
        // If reading filesDir throws, runCatching turns the failure into null, so a null directory
        // is published instead of attach failing.
        GarlenexLocalSocket.publishFilesDir(runCatching { base?.filesDir }.getOrNull())
        TinkerManager.preinitialize(this)
        ActivityTransactionGuard.install()
        // Android creates content providers between attach and Application.onCreate, so crashes
        // after this line are tagged with that phase.
        EarlyCrashPhase.current = "provider"
    }

    override fun onCreate() {
        // This timestamp is taken before any work and passed to the end mark, so the end mark can
        // be measured against the true start of onCreate.
        val uptimeMillis = SystemClock.uptimeMillis()
        StartupMarks.mark("app_oncreate_begin")
        // Each seg.lap call below records a named checkpoint. seg.report() sends all of them once,
        // near the end of the main-process path.
        val seg = ColdBootSeg()
        EarlyCrashPhase.current = "app_onCreate"
        // Bundle launch and the probe install run before `super.onCreate`, and a failure in either
        // does not abort startup.
        runCatching {
            // Each bundle event is logged and also queued on BundleEventQueue.shared. The queue is
            // connected to metrics only after Koin starts, on the bundle-metrics-attach thread.
            BundleRuntime.onLaunch(application, null) { event, attrs ->
                logger("bundle").i { "$event $attrs" }
                BundleEventQueue.shared.event(event, attrs)
            }
        }
        runCatching { BundleProbeInstall.startIfRequested(application, null) }
        seg.lap("bundle")
        super.onCreate()
        // This value is computed once and decides which prewarm, ad-deferral and ad-detection
        // steps run.
        val isMainProcess = ShareTinkerInternals.isInMainProcess(application)
        val processName = ShareTinkerInternals.getProcessName(application)
        // A null process name is passed on as an empty string.
        NativeCrashCapture.install(
            this,
            application,
            processName.orEmpty(),
            isMainProcess,
        )
        seg.lap("ncrash")
        if (isMainProcess) SettingsPrewarm.startEarly(application)
        if (isMainProcess) AdSdkInitDeferral.arm()
        seg.lap("sp")
        if (isMainProcess) {
            // Each prewarm step has its own runCatching, so a failure in navigation routes still
            // lets the home template and text pipeline prewarm run.
            Thread({
                runCatching { prewarmAppNavRoutes() }
                runCatching { prewarmHomeTemplate() }
                runCatching {
                    val resolver = createFontFamilyResolver(application)
                    prewarmTextPipeline(resolver, androidx.compose.ui.unit.Density(application))
                }
            }, "nav-route-prewarm").start()
        }

        // 仅 profileable/debuggable 包在后台初始化外部媒体目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ((application.applicationInfo.isProfileableByShell) ||
                ((application.applicationInfo.flags and
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0))
        ) {
            // The directory list is only read to trigger its setup, and the result is discarded.
            // isProfileableByShell needs API 29, which is why the Q check guards the whole
            // condition.
            Thread({ runCatching { application.externalMediaDirs } },
                "media-dir-init").start()
        }
        seg.lap("threads")

        // This is set before Koin or any UI starts, so Compose resources can be read with the
        // application context.
        setResourceReaderAndroidContext(application)

        StartupSafeguards.installSafeProxySelector()
        StartupSafeguards.installThirdPartyThreadGuardEarly()
        ActivityTransactionGuard.install()
        seg.lap("guards")

        // The probe runs before Tinker and Koin setup, because WebView.setDataDirectorySuffix only
        // takes effect if it is called before the process first uses WebView.
        guardWebViewDataDirLock(application)
        seg.lap("webview")
        TinkerManager.initialize(this)
        seg.lap("tinker")
        // 主进程在后台线程并行探测广告环境,Koin 配置时再取结果
        val adEnvTask: FutureTask<HoneyAdEnvironmentStatus>? = if (isMainProcess) {
            // Detection runs on its own thread while startup continues. Other processes get null
            // and never detect.
            FutureTask { detectHoneyAdEnvironment(application) }.also {
                Thread(it, "adenv-detect").start()
            }
        } else null
        // The build-info reader is installed before the self-check below reads
        // ClientBuildInfo.versionCode.
        runCatching { ClientBuildInfoReader.install(application) }
        seg.lap("clientinfo")
        val events = CrashPipelineEvents
        events.recordPatchLoadIfFailed(application, tinkerResultIntent)
        seg.lap("patchload")
        val check = PatchStartupSelfCheck
        // The self-check receives the version code and a lambda for the previous exit reason. It
        // also gets a crash-evidence query over filesDir since a time it chooses, and a sink for
        // its result.
        check.onLaunch(
            this,
            ClientBuildInfo.versionCode,
            { patchPrevExit(application) },
            { since ->
                PatchCrashEvidence.hasMainProcessCrashSince(
                    application.filesDir,
                    application.packageName,
                    since,
                )
            },
            events::recordSelfCheck,
        )
        // Native library load failures in GarlenexLib are reported to the same self-check.
        GarlenexLib.onLoadFailure = check::onNativeLibraryLoadFailed
        seg.lap("selfcheck")
        SystemAudioDiagnostics.sink = events::recordAudioDiagnostics
        SecureRemoteGiveUp.sink = events::recordSecureGiveUp
        BootServiceDiag.checkInBackground(application, tinkerResultIntent)
        logger.d { "application classloader: ${application.classLoader}" }
        seg.lap("sinks")
        // 非主进程不启动 Koin 容器
        if (!ShareTinkerInternals.isInMainProcess(application)) {
            logger.d { "非主进程，跳过 Koin 容器启动" }
            StartupSafeguards.installThirdPartyThreadGuard(application)
            EarlyCrashPhase.current = "running"
            return
        }
        runCatching { DiagBoot.install(application) }
        seg.lap("diagboot")
        // The push module asks for the patch segment only when it needs it. It reads the Tinker
        // load state from the context it is given at that time.
        PushManager.setPatchVersionProvider { ctx ->
            val tinker = Tinker.with(ctx.applicationContext)
            SavedStateCodeStamp.patchSegment(
                tinker.isTinkerLoaded,
                tinker.tinkerLoadResultIfPresent?.currentVersion,
            )
        }
        WorkerPoolPrewarm.start()
        EarlyCrashPhase.current = "koin_configuring"
        // 系统 trace 的段名上限为 127 个字符
        KoinBootTrace.begin = { Trace.beginSection(it.take(127)) }
        KoinBootTrace.end = { Trace.endSection() }
        seg.lap("worker")
        // Inside the Koin DSL, this waits for the ad-environment result before anything is
        // declared, so a slow detection delays Koin by at most 3 s.
        val koin = runMyukoApp {
            seg.lap("koin_dsl")
            val adEnv = awaitAdEnvironment(adEnvTask, application)
            applyHoneyAdEnvironment(adEnv)
            seg.lap("adenv")
            appDeclaration {
                // Application 同时以 Context 类型登记到根作用域
                this.koin.declare(application, secondaryTypes = listOf(Context::class))
            }
        }
        seg.lap("koin")
        runCatching {
            // The callback is attached even when no MetricCollector is registered. In that case
            // events are dropped, and they are also dropped when counter(name) returns null.
            Thread({
                runCatching {
                    val metricCollector: MetricCollector? = koin.scopeRegistry.rootScope
                        .getOrNull<MetricCollector>(qualifier = null, parameters = null)
                    BundleEventQueue.shared.attach { name, attrs ->
                        if (metricCollector != null) {
                            val publishable = metricCollector.counter(name)
                            publishable?.incrementSync(attrs = attrs)
                        }
                    }
                }
            }, "bundle-metrics-attach").start()
        }
        // Each of these four installs is wrapped separately, so one failing does not stop the
        // others. The three calls after them are not wrapped.
        runCatching { BundleRuntimeRemoteSwitch.start(application, koin) }
        runCatching { JnaOkSampleSwitch.start(application, koin) }
        runCatching { CoverRetentionTrim.install(application) }
        runCatching { EpisodeMemoryTrim.install(application) }
        BlockPageReporter.install(application, koin)
        ActivityTransactionGuard.setReporter(ActivityTransactionSwallowReporter(koin))
        StartupSafeguards.installThirdPartyThreadGuard(application)
        seg.lap("post_koin")
        seg.report()
        StartupMarks.mark("app_oncreate_end", uptimeMillis)
        // The gap probe starts only after the end mark, so its work is not counted inside
        // onCreate.
        ColdBootGapProbe.start(isMainProcess)
    }

    /**
     * The method only probes the lock and does not keep it. If tryLock succeeds, the lock is
     * released at once. If it returns null or throws, for example because this JVM already holds
     * the lock, the lock counts as held and the "dup" suffix is used. Before API 28 the method
     * returns immediately, and any other exception is logged and ignored.
     */
    private fun guardWebViewDataDirLock(application: Application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching {
            val lockFile = File(File(application.dataDir, "app_webview"), "webview_data.lock")
            lockFile.parentFile?.mkdirs()
            java.io.RandomAccessFile(lockFile, "rw").channel.use { channel ->
                val held = try {
                    channel.tryLock()
                } catch (_: Exception) {
                    null
                }
                if (held == null) {
                    // 锁被其他进程持有时改用独立的 WebView 数据目录
                    WebView.setDataDirectorySuffix("dup")
                    logger.d { "webview_data.lock 被占用,本次启动使用 WebView 目录后缀 dup" }
                } else {
                    held.release()
                }
            }
        }.onFailure { logger.d { "guardWebViewDataDirLock 忽略异常: ${it.message}" } }
    }
}

/** The ad environment detected in the background; a failure or a detection slower than 3 s counts as failed. */
private fun awaitAdEnvironment(task: FutureTask<HoneyAdEnvironmentStatus>?, application: Application): HoneyAdEnvironmentStatus =
    try {
        // A null task makes detection run synchronously on this thread. A timeout, or a detection
        // that throws (surfacing as ExecutionException), falls through to DetectionFailed.
        task?.get(3, TimeUnit.SECONDS) ?: detectHoneyAdEnvironment(application)
    } catch (e: Exception) {
        // When the message is null or blank, the exception class name is used instead. For
        // example, a TimeoutException without a message gives the reason "TimeoutException".
        HoneyAdEnvironmentStatus.DetectionFailed(reason = e.message.takeIf { !it.isNullOrBlank() } ?: e::class.java.simpleName)
    }

/** How the main process ended last time: a crash or ANR, another reason, or unknown (before API 30 or none recorded). */
private fun patchPrevExit(application: Application): PatchPrevExit {
    // getHistoricalProcessExitReasons exists only from API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return PatchPrevExit.UNKNOWN
    val am = application.getSystemService(android.app.ActivityManager::class.java) ?: return PatchPrevExit.UNKNOWN
    val last = runCatching {
        // With pid 0 and maxNum 0, the call asks for all recorded exits of the package. The first
        // record whose process name matches the main process is used. A throw or no match gives
        // UNKNOWN.
        am.getHistoricalProcessExitReasons(application.packageName, 0, 0)
            .firstOrNull { it.processName == application.applicationInfo.processName }
    }
        .getOrNull() ?: return PatchPrevExit.UNKNOWN
    // Java crashes, native crashes and ANRs map to CRASH. Any other reason, such as a
    // user-requested stop, maps to NOT_CRASH.
    return when (last.reason) {
        android.app.ApplicationExitInfo.REASON_CRASH,
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
        android.app.ApplicationExitInfo.REASON_ANR -> PatchPrevExit.CRASH
        else -> PatchPrevExit.NOT_CRASH
    }
}
