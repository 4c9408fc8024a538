package com.yy.myuko.shared.domain.crash.model

import com.yy.myuko.core.platform.Breadcrumb

/**
 * One crash or observation record as it is kept and reported. The first fields are the v1 report;
 * [schemaVersion] marks a v2 report, whose extra fields (process, ABI, exit record, native crash,
 * patch state, breadcrumbs ...) [withoutV2Fields] clears for a v1 retry. [repeatCount] is how many
 * reports of the same fingerprint the upload throttle held back since the last one sent.
 */
data class CrashReport(
    val crashId: String,
    val occurredAt: Long,
    val threadName: String,
    val exceptionClass: String,
    val message: String?,
    val stackTrace: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val hotplugVersion: String?,
    val uptimeMs: Long,
    val schemaVersion: Int? = null,
    val eventType: String? = null,
    val source: String? = null,
    val processName: String? = null,
    val pid: Int? = null,
    val startPhase: String? = null,
    val processUptimeMs: Long? = null,
    val abi: String? = null,
    val is64Bit: Boolean? = null,
    val pageSize: Long? = null,
    val baseVersionName: String? = null,
    val baseVersionCode: Long? = null,
    val patchLoadedVersion: String? = null,
    val foreground: Boolean? = null,
    val memory: CrashMemory? = null,
    val exitReason: Int? = null,
    val exitStatus: Int? = null,
    val exitDescription: String? = null,
    val exitTimestamp: Long? = null,
    val exitImportance: Int? = null,
    val exitPss: Long? = null,
    val exitRss: Long? = null,
    val nativeSignal: Int? = null,
    val nativeCode: Int? = null,
    val nativeFaultAddr: String? = null,
    val nativeAbortMsg: String? = null,
    val nativeFrames: List<NativeFrame>? = null,
    val rawTraceB64: String? = null,
    val swallowedBy: String? = null,
    val tinkerLoadCode: Int? = null,
    val patchExpectedVersion: String? = null,
    val patchClearedBySafeCrash: Boolean? = null,
    val breadcrumbs: List<Breadcrumb>? = null,
    val availMemKb: Long? = null,
    val totalMemKb: Long? = null,
    val scene: String? = null,
    val repeatCount: Int? = null,
)

/** One native stack frame: the module [so] (with its [buildId]), the offset in it and the symbol when known. */
data class NativeFrame(
    val so: String,
    val buildId: String? = null,
    val relPc: String,
    val function: String? = null,
)

/** The v1 form of a v2 report: every v2 field cleared, for a server that rejects the v2 payload. */
fun CrashReport.withoutV2Fields(): CrashReport = CrashReport(
    crashId = crashId,
    occurredAt = occurredAt,
    threadName = threadName,
    exceptionClass = exceptionClass,
    message = message,
    stackTrace = stackTrace,
    appVersion = appVersion,
    osVersion = osVersion,
    deviceModel = deviceModel,
    hotplugVersion = hotplugVersion,
    uptimeMs = uptimeMs,
    repeatCount = repeatCount,
)

/** An uncaught exception as the hook hands it over. */
data class UncaughtCrash(
    val threadName: String,
    val throwable: Throwable,
)

/** The process and app facts a crash report carries; [unavailable] when the platform gives none. */
fun interface CrashEnvironmentProvider {
    fun current(): CrashEnvironment

    companion object {
        val unavailable: CrashEnvironmentProvider = CrashEnvironmentProvider { CrashEnvironment() }
    }
}

/** Turns the system's records of earlier process exits into pending crash reports. */
interface CrashExitInfoCollector {
    /** Records who this run is, so a later run can tell its exit record apart. */
    fun stampRun()

    /** Collects the exit records not seen yet; returns how many reports it queued. */
    fun collect(): Int
}

/** The report event types; a report with no type is a Java crash from before types were recorded. */
object CrashEventType {
    const val JAVA_CRASH = "java_crash"
    const val NATIVE_CRASH = "native_crash"

    /** Real crashes (not observations, ANRs or exit records) take queue room first. */
    fun isCrash(type: String?): Boolean = type == null || type == JAVA_CRASH || type == NATIVE_CRASH
}
