/*
 * Turns startup pipeline events into CrashReport objects and hands them to the crash repository to
 * be saved as pending. Each public record entry point on CrashPipelineEvents passes a builder
 * lambda to record, which may sample the event by family, stamps a timestamp and crash id, and
 * adds the built report to a shared concurrent queue. flush drains that queue into the repository
 * looked up through Koin. While Koin or the repository is missing, a single daemon thread retries
 * the flush every half second. The top-level build functions all go through pipelineReport for the
 * shared fields, and some then add event-specific fields with copy.
 */
package com.yy.myuko.app.tinker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import com.tencent.tinker.loader.shareutil.ShareIntentUtil
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.model.CrashEnvironment
import com.yy.myuko.shared.domain.crash.model.CrashReport
import java.util.concurrent.ConcurrentLinkedQueue
import org.koin.mp.KoinPlatform

/**
 * crash 管线事件码与采样族名，以及各类管线事件的 CrashReport 装配函数。
 */
const val PATCH_LOAD_EXCEPTION_CLASS = "TinkerPatchLoadFailed"
const val BOOT_SERVICE_SAMPLE_FAMILY = "boot_service"
const val PATCH_LOAD_SAMPLE_FAMILY = "patch_load"
const val SECURE_GIVEN_UP_EVENT = "secure_rebind_given_up"
const val AUDIO_SAMPLE_FAMILY = "audio"
/**
 * Used both as the default rate given to observeSampled and as the sample_pct value written into
 * messages, so the reported rate matches the applied one only while both read this constant.
 */
const val OBSERVE_SAMPLE_PCT = 1
/**
 * Swallowed-exception stack traces are cut with take, so an over-long trace keeps only its first
 * 65,536 characters.
 */
private const val MAX_PIPELINE_STACK_CHARS = 65_536

/** patch-load 是否需要上报：加载码不为 0，且有期望版本或已被安全崩溃清除。 */
fun shouldReportPatchLoad(
    tinkerLoadCode: Int?,
    secureEnabled: String?,
    clearedBySafeCrash: Boolean,
): Boolean {
    // A null code falls through to the second check, so a missing code is still reported when an
    // expected version exists or the patch was cleared; e.g. code=null with a non-blank
    // secureEnabled gives true, code=0 always gives false, and a non-zero code with blank
    // secureEnabled and no clear gives false.
    if (tinkerLoadCode != null && tinkerLoadCode == 0) return false
    return (!secureEnabled.isNullOrBlank()) || clearedBySafeCrash
}

/**
 * A null samplePct leaves the message unchanged; otherwise a prefix is added, e.g. ("boom", 1)
 * becomes "sample_pct=1 boom".
 */
internal fun withSamplePct(message: String, samplePct: Int?): String {
    if (samplePct == null) return message
    return "sample_pct=$samplePct $message"
}

/** 按 unitId 与采样族抽样，决定本次 observe 事件是否上报。 */
fun observeSampled(
    unitId: String,
    family: String,
    timestampMs: Long,
    samplePct: Int = OBSERVE_SAMPLE_PCT,
): Boolean = jnaOkSampled("$unitId|$family", timestampMs, samplePct)

/** observe 类管线事件报告装配。 */
fun buildObserveEventReport(
    eventName: String,
    message: String,
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
): CrashReport = pipelineReport(
    base = base,
    crashId = crashId,
    timestampMs = timestampMs,
    threadName = Thread.currentThread().name,
    exceptionClass = eventName,
    exceptionMessage = message,
    stackTrace = "$eventName: $message",
    errorCategory = "observe",
    deduplicationKey = "observe",
)

/** secure 重绑放弃事件的消息文本。 */
fun secureGivenUpMessage(failures: Int, reason: String): String = "failures=$failures reason=$reason"

/** 被 ThirdPartyThreadGuard 吞掉的异常的报告装配。 */
fun buildSwallowedReport(
    threadName: String,
    throwable: Throwable,
    swallowedBy: String,
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
): CrashReport = pipelineReport(
    base = base,
    crashId = crashId,
    timestampMs = timestampMs,
    threadName = threadName,
    exceptionClass = throwable.javaClass.name,
    exceptionMessage = throwable.message,
    stackTrace = throwable.stackTraceToString().take(MAX_PIPELINE_STACK_CHARS),
    errorCategory = "swallowed",
    deduplicationKey = "swallowed",
).copy(swallowedBy = swallowedBy)

/** patch-load 报告装配（仅 shouldReportPatchLoad 命中时调用）。 */
fun buildPatchLoadReport(
    tinkerLoadCode: Int?,
    secureEnabled: String?,
    clearedBySafeCrash: Boolean,
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
    samplePct: Int? = null,
): CrashReport {
    // Nullable values are interpolated as-is, so a missing code appears as "code=null" in the
    // message.
    val message = withSamplePct(
        "tinker load code=$tinkerLoadCode expected=$secureEnabled clearedBySafeCrash=$clearedBySafeCrash",
        samplePct,
    )
    // The patch columns are set by copy because pipelineReport fills only generic fields; the
    // thread name is fixed to "main" rather than the calling thread.
    return pipelineReport(
        base = base,
        crashId = crashId,
        timestampMs = timestampMs,
        threadName = "main",
        exceptionClass = PATCH_LOAD_EXCEPTION_CLASS,
        exceptionMessage = message,
        stackTrace = "$PATCH_LOAD_EXCEPTION_CLASS: $message",
        errorCategory = "patch_load",
        deduplicationKey = "patch_load",
    ).copy(
        tinkerLoadCode = tinkerLoadCode,
        patchExpectedVersion = secureEnabled,
        patchClearedBySafeCrash = clearedBySafeCrash,
    )
}

/** boot 服务缺失报告装配。 */
fun buildBootServiceReport(
    message: String,
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
): CrashReport = pipelineReport(
    base = base,
    crashId = crashId,
    timestampMs = timestampMs,
    threadName = Thread.currentThread().name,
    exceptionClass = "BootServiceMissing",
    exceptionMessage = message,
    stackTrace = "BootServiceMissing: $message",
    errorCategory = "observe",
    deduplicationKey = "observe",
)

/** jna 分发异常管线事件报告装配。 */
fun buildJnaDispatchReport(
    eventName: String,
    message: String,
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
): CrashReport = pipelineReport(
    base = base,
    crashId = crashId,
    timestampMs = timestampMs,
    threadName = Thread.currentThread().name,
    exceptionClass = eventName,
    exceptionMessage = message,
    stackTrace = "$eventName: $message",
    errorCategory = "observe",
    deduplicationKey = "observe",
)

/**
 * Maps errorCategory to eventType and deduplicationKey to source, and fixes schemaVersion at 2.
 * uptimeMs falls back to -1 when processUptimeMs is null, while processUptimeMs itself stays null.
 * A null stackTrace becomes an empty string, a blank appVersion gives a null baseVersionName, and
 * hotplugVersion and patchLoadedVersion both come from the same environment value.
 */
private fun pipelineReport(
    base: PipelineEventBase,
    crashId: String,
    timestampMs: Long,
    threadName: String,
    exceptionClass: String,
    exceptionMessage: String?,
    stackTrace: String?,
    errorCategory: String,
    deduplicationKey: String,
): CrashReport {
    val environment = base.environment
    return CrashReport(
        crashId = crashId,
        occurredAt = timestampMs,
        threadName = threadName,
        exceptionClass = exceptionClass,
        message = exceptionMessage,
        stackTrace = stackTrace.orEmpty(),
        appVersion = base.appVersion,
        osVersion = base.osVersion,
        deviceModel = base.deviceModel,
        hotplugVersion = environment.patchLoadedVersion,
        uptimeMs = environment.processUptimeMs ?: -1L,
        schemaVersion = 2,
        eventType = errorCategory,
        source = deduplicationKey,
        processName = environment.processName,
        pid = environment.pid,
        processUptimeMs = environment.processUptimeMs,
        abi = environment.abi,
        is64Bit = environment.is64Bit,
        pageSize = environment.pageSize,
        baseVersionName = base.appVersion.ifBlank { null },
        baseVersionCode = environment.baseVersionCode,
        patchLoadedVersion = environment.patchLoadedVersion,
        foreground = environment.foreground,
    )
}

/** 按线程名标注吞掉异常的来源。 */
fun swallowedByOf(threadName: String): String = when {
    // The first branch needs an exact name, the second only a prefix, e.g. "OkHttp Dispatcher"
    // gets the okhttp label; any other name gets the plain guard label.
    threadName == "AndroidCellularSignalStrength" -> "ThirdPartyThreadGuard.aegon_signal_npe"
    threadName.startsWith("OkHttp") -> "ThirdPartyThreadGuard.okhttp_no_network_permission"
    else -> "ThirdPartyThreadGuard"
}

/**
 * 启动管线事件（patch 加载失败、启动服务缺失、JNA 分发、补丁自检、音频诊断、secure 放弃）落成崩溃报告，
 * 存入待补报队列（由崩溃日志补报上传）。Koin 与崩溃仓库就绪前的报告先在内存排队，就绪后一并落盘。
 */
object CrashPipelineEvents {
    private val log = logger("CrashPipeline")
    /**
     * Holds reports built before the repository is reachable; a concurrent queue lets record run
     * on any thread while the waiter thread polls.
     */
    private val waiting = ConcurrentLinkedQueue<CrashReport>()

    /**
     * Set only by the two entry points that take an Application; until then eventBase gives an
     * empty appVersion and jnaSampleUnitId receives null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Points at the retry thread so waitForRepository can see whether one is still alive.
     */
    @Volatile
    private var flushWaiter: Thread? = null

    fun recordPatchLoadIfFailed(application: Application, tinkerResultIntent: Intent?) {
        appContext = application
        // runCatching turns a failing read into a null code, and a null intent also gives null.
        val code = runCatching { tinkerResultIntent?.let(ShareIntentUtil::getIntentReturnCode) }.getOrNull()
        val expected = ShareIntentUtil.getStringExtra(tinkerResultIntent, ShareIntentUtil.INTENT_PATCH_NEW_VERSION)
        // clearedBySafeCrash is always false here, so a report needs a non-blank expected version
        // together with a non-zero or missing code.
        if (!shouldReportPatchLoad(code, expected, clearedBySafeCrash = false)) return
        record(PATCH_LOAD_SAMPLE_FAMILY) { base, id, ts ->
            buildPatchLoadReport(code, expected, false, base, id, ts, samplePct = OBSERVE_SAMPLE_PCT)
        }
    }

    fun recordBootServiceMissing(application: Application, services: String, message: String) {
        appContext = application
        record(BOOT_SERVICE_SAMPLE_FAMILY) { base, id, ts ->
            buildBootServiceReport(withSamplePct("services=$services $message", OBSERVE_SAMPLE_PCT), base, id, ts)
        }
    }

    /** The line already carries its sample percentage (Ok results are sampled by the caller). */
    fun recordJnaDispatch(eventName: String, line: String) =
        record(null) { base, id, ts -> buildJnaDispatchReport(eventName, line, base, id, ts) }

    /**
     * A null family means self-check events skip sampling and are always queued unless building
     * the report throws.
     */
    fun recordSelfCheck(event: String, message: String) =
        record(null) { base, id, ts -> buildObserveEventReport(event, message, base, id, ts) }

    /**
     * Audio events are sampled under their own family, and their message carries the sample_pct
     * prefix.
     */
    fun recordAudioDiagnostics(event: String, message: String) =
        record(AUDIO_SAMPLE_FAMILY) { base, id, ts ->
            buildObserveEventReport(event, withSamplePct(message, OBSERVE_SAMPLE_PCT), base, id, ts)
        }

    /**
     * Also unsampled; the message has the form "failures=3 reason=…".
     */
    fun recordSecureGiveUp(failures: Int, reason: String) =
        record(null) { base, id, ts -> buildObserveEventReport(SECURE_GIVEN_UP_EVENT, secureGivenUpMessage(failures, reason), base, id, ts) }

    /** Sampled families keep one unit in [OBSERVE_SAMPLE_PCT]; a failure here never reaches the caller. */
    private fun record(family: String?, build: (PipelineEventBase, String, Long) -> CrashReport) {
        runCatching {
            val ts = System.currentTimeMillis()
            // This return leaves record itself, not just the lambda, so an event that is not
            // sampled is neither queued nor flushed.
            if (family != null && !observeSampled(jnaSampleUnitId(appContext), family, ts)) return
            // The same ts feeds newCrashId and occurredAt, so the id and the report refer to the
            // same moment.
            waiting += build(eventBase(), newCrashId(ts), ts)
            // Every record tries to flush first, and the waiter is started only when that fails,
            // so once the repository exists, later events are saved at once.
            if (!flush()) waitForRepository()
        }.onFailure { log.w { "管线事件记录失败: $it" } }
    }

    /** Saves what is waiting; false while Koin or the crash repository is not there yet. */
    private fun flush(): Boolean {
        // Any exception during the Koin lookup is treated as not ready, and the queue is left
        // intact.
        val repo = runCatching { KoinPlatform.getKoinOrNull()?.getOrNull<CrashReportRepository>() }.getOrNull() ?: return false
        while (true) {
            // Draining ends with true once the queue is empty; a report whose save throws is
            // logged and not put back, so the loop moves on.
            val report = waiting.poll() ?: return true
            runCatching { repo.savePending(report) }.onFailure { log.w { "管线事件落盘失败: $it" } }
        }
    }

    /** One daemon thread retries the flush for up to a minute after start. */
    @Synchronized
    private fun waitForRepository() {
        // Together with @Synchronized, this stops concurrent callers from starting two waiters; a
        // waiter that has finished is replaced by a new one.
        if (flushWaiter?.isAlive == true) return
        flushWaiter = Thread({
            // 120 tries of 500 ms give about a minute; after that, queued reports wait for a later
            // record call whose flush succeeds.
            repeat(120) {
                Thread.sleep(500)
                if (flush()) return@Thread
            }
        }, "crash-pipeline-flush").apply { isDaemon = true; start() }
    }

    private fun eventBase(): PipelineEventBase {
        val context = appContext
        // A missing context or a failed lookup gives "", which pipelineReport turns into a null
        // baseVersionName.
        val versionName = runCatching {
            context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }
        }.getOrNull().orEmpty()
        return PipelineEventBase(
            appVersion = versionName,
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            environment = CrashEnvironment(
                processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null,
                pid = Process.myPid(),
                processUptimeMs = SystemClock.uptimeMillis() - Process.getStartUptimeMillis(),
                abi = Build.SUPPORTED_ABIS.firstOrNull(),
                is64Bit = Process.is64Bit(),
                baseVersionCode = ClientBuildInfo.versionCode.takeIf { it > 0 },
                patchLoadedVersion = ClientBuildInfo.loadedPatchVersion,
            ),
        )
    }
}
