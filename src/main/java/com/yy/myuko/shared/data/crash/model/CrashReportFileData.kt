package com.yy.myuko.shared.data.crash.model

import com.yy.myuko.core.platform.Breadcrumb
import com.yy.myuko.shared.domain.crash.model.CrashMemory
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.NativeFrame
import kotlinx.serialization.Serializable

// ─── 领域 → DTO 映射 ───

fun CrashReport.toFileData(): CrashReportFileData = CrashReportFileData(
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
    schemaVersion = schemaVersion,
    eventType = eventType,
    source = source,
    processName = processName,
    pid = pid,
    startPhase = startPhase,
    processUptimeMs = processUptimeMs,
    abi = abi,
    is64Bit = is64Bit,
    pageSize = pageSize,
    baseVersionName = baseVersionName,
    baseVersionCode = baseVersionCode,
    patchLoadedVersion = patchLoadedVersion,
    foreground = foreground,
    memory = memory?.toData(),
    exitReason = exitReason,
    exitStatus = exitStatus,
    exitDescription = exitDescription,
    exitTimestamp = exitTimestamp,
    exitImportance = exitImportance,
    exitPss = exitPss,
    exitRss = exitRss,
    nativeSignal = nativeSignal,
    nativeCode = nativeCode,
    nativeFaultAddr = nativeFaultAddr,
    nativeAbortMsg = nativeAbortMsg,
    nativeFrames = nativeFrames?.map { it.toData() },
    rawTraceB64 = rawTraceB64,
    swallowedBy = swallowedBy,
    tinkerLoadCode = tinkerLoadCode,
    patchExpectedVersion = patchExpectedVersion,
    patchClearedBySafeCrash = patchClearedBySafeCrash,
    breadcrumbs = breadcrumbs?.map { it.toData() },
    availMemKb = availMemKb,
    totalMemKb = totalMemKb,
    scene = scene,
)

/**
 * Applied by toFileData to each entry of nativeFrames; so and relPc always carry a value, while
 * buildId and function may stay null.
 */
fun NativeFrame.toData(): NativeFrameData =
    NativeFrameData(so = so, buildId = buildId, relPc = relPc, function = function)

fun Breadcrumb.toData(): BreadcrumbData =
    BreadcrumbData(atMs = atMs, kind = kind, message = message)

/**
 * Copies the five counters as they are, so a counter the domain left null stays null in the stored
 * form instead of turning into zero.
 */
fun CrashMemory.toData(): CrashMemoryData = CrashMemoryData(
    heapUsed = heapUsed,
    heapMax = heapMax,
    nativeHeap = nativeHeap,
    threads = threads,
    fds = fds,
)

/** File-level DTO of [CrashReport], one JSON file per queued report. Every v2 field may be missing. */
@Serializable
data class CrashReportFileData(
    val crashId: String,
    val occurredAt: Long,
    val threadName: String,
    val exceptionClass: String,
    val message: String? = null,
    val stackTrace: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val hotplugVersion: String? = null,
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
    val memory: CrashMemoryData? = null,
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
    val nativeFrames: List<NativeFrameData>? = null,
    val rawTraceB64: String? = null,
    val swallowedBy: String? = null,
    val tinkerLoadCode: Int? = null,
    val patchExpectedVersion: String? = null,
    val patchClearedBySafeCrash: Boolean? = null,
    val breadcrumbs: List<BreadcrumbData>? = null,
    val availMemKb: Long? = null,
    val totalMemKb: Long? = null,
    val scene: String? = null,
) {
    // Rebuilds the domain report field by field. Nested values use ?. so that absence is kept: a
    // file without nativeFrames or breadcrumbs yields null, while a stored empty list yields an
    // empty list, and a missing memory object yields null rather than an all-null CrashMemory. For
    // example, a file holding only the nine required fields decodes and maps to a report whose
    // memory, frames, breadcrumbs, exit, native and patch values are all null.
    fun toDomain(): CrashReport = CrashReport(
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
        schemaVersion = schemaVersion,
        eventType = eventType,
        source = source,
        processName = processName,
        pid = pid,
        startPhase = startPhase,
        processUptimeMs = processUptimeMs,
        abi = abi,
        is64Bit = is64Bit,
        pageSize = pageSize,
        baseVersionName = baseVersionName,
        baseVersionCode = baseVersionCode,
        patchLoadedVersion = patchLoadedVersion,
        foreground = foreground,
        memory = memory?.toDomain(),
        exitReason = exitReason,
        exitStatus = exitStatus,
        exitDescription = exitDescription,
        exitTimestamp = exitTimestamp,
        exitImportance = exitImportance,
        exitPss = exitPss,
        exitRss = exitRss,
        nativeSignal = nativeSignal,
        nativeCode = nativeCode,
        nativeFaultAddr = nativeFaultAddr,
        nativeAbortMsg = nativeAbortMsg,
        nativeFrames = nativeFrames?.map { it.toDomain() },
        rawTraceB64 = rawTraceB64,
        swallowedBy = swallowedBy,
        tinkerLoadCode = tinkerLoadCode,
        patchExpectedVersion = patchExpectedVersion,
        patchClearedBySafeCrash = patchClearedBySafeCrash,
        breadcrumbs = breadcrumbs?.map { it.toDomain() },
        availMemKb = availMemKb,
        totalMemKb = totalMemKb,
        scene = scene,
    )
}

/** File-level DTO of [NativeFrame]. */
@Serializable
data class NativeFrameData(val so: String, val buildId: String? = null, val relPc: String, val function: String? = null) {
    /**
     * Reverses NativeFrame.toData. A stored frame lacking so or relPc fails to decode, while a
     * missing buildId or function becomes null.
     */
    fun toDomain(): NativeFrame = NativeFrame(so = so, buildId = buildId, relPc = relPc, function = function)
}
