package com.yy.myuko.app.tinker

import com.yy.myuko.shared.domain.crash.model.CrashReport

/**
 * crash 管线事件码与采样族名，以及各类管线事件的 CrashReport 装配函数。
 */
const val PATCH_LOAD_EXCEPTION_CLASS = "TinkerPatchLoadFailed"
const val BOOT_SERVICE_SAMPLE_FAMILY = "boot_service"
const val PATCH_LOAD_SAMPLE_FAMILY = "patch_load"
const val SECURE_GIVEN_UP_EVENT = "secure_rebind_given_up"
const val AUDIO_SAMPLE_FAMILY = "audio"
const val OBSERVE_SAMPLE_PCT = 1
/**
 * This caps only swallowed stack traces, at 65,536 characters. Other reports build one-line
 * traces.
 */
private const val MAX_PIPELINE_STACK_CHARS = 65_536

/** patch-load 是否需要上报：加载码不为 0，且有期望版本或已被安全崩溃清除。 */
fun shouldReportPatchLoad(
    tinkerLoadCode: Int?,
    secureEnabled: String?,
    clearedBySafeCrash: Boolean,
): Boolean {
    // Only a load code of exactly 0 suppresses the report. A null code falls through and can still
    // report.
    if (tinkerLoadCode != null && tinkerLoadCode == 0) return false
    // A blank expected version counts as absent, so only a safe-crash clear can trigger the
    // report.
    return (!secureEnabled.isNullOrBlank()) || clearedBySafeCrash
}

/**
 * A null samplePct leaves the message unchanged. For example, 5 and "x" give "sample_pct=5 x".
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
    // With code 3, expected "v2" and no clear, the message is "tinker load code=3 expected=v2
    // clearedBySafeCrash=false". A null code prints as "null".
    val message = withSamplePct(
        "tinker load code=$tinkerLoadCode expected=$secureEnabled clearedBySafeCrash=$clearedBySafeCrash",
        samplePct,
    )
    // The thread name is always "main", whatever thread builds the report.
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
        expectedPatchVersion = secureEnabled,
        clearedBySafeCrash = clearedBySafeCrash,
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
 * This is shared assembly for every pipeline report, all written with schema version 2.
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
        timestampMs = timestampMs,
        threadName = threadName,
        exceptionClass = exceptionClass,
        exceptionMessage = exceptionMessage,
        stackTrace = stackTrace,
        appVersion = base.appVersion,
        osVersion = base.osVersion,
        deviceModel = base.deviceModel,
        uptimeMs = environment.processUptimeMs ?: -1L,
        reportSchemaVersion = 2,
        errorCategory = errorCategory,
        deduplicationKey = deduplicationKey,
        processName = environment.processName,
        processId = environment.pid,
        processUptimeMs = environment.processUptimeMs,
        abi = environment.abi,
        is64Bit = environment.is64Bit,
        pageSize = environment.pageSize,
        versionName = base.appVersion.ifBlank { null },
        versionCode = environment.baseVersionCode,
        patchVersion = environment.patchLoadedVersion,
        foreground = environment.foreground,
    )
}

/** 按线程名标注吞掉异常的来源。 */
fun swallowedByOf(threadName: String): String = when {
    // This is an exact thread-name match. OkHttp threads below match by prefix.
    threadName == "AndroidCellularSignalStrength" -> "ThirdPartyThreadGuard.aegon_signal_npe"
    threadName.startsWith("OkHttp") -> "ThirdPartyThreadGuard.okhttp_no_network_permission"
    else -> "ThirdPartyThreadGuard"
}
