package com.yy.myuko.shared.data.crash.model

import com.yy.myuko.core.platform.Breadcrumb
import com.yy.myuko.shared.domain.crash.model.CrashMemory
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.NativeFrame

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
 * Used by toFileData for each entry of nativeFrames. A null list stays null and an empty list
 * stays empty, so the two cases remain distinct after a round trip.
 */
fun NativeFrame.toData(): NativeFrameData =
    NativeFrameData(so = so, buildId = buildId, relPc = relPc, function = function)

fun Breadcrumb.toData(): BreadcrumbData =
    BreadcrumbData(atMs = atMs, kind = kind, message = message)

fun CrashMemory.toData(): CrashMemoryData = CrashMemoryData(
    heapUsed = heapUsed,
    heapMax = heapMax,
    nativeHeap = nativeHeap,
    threads = threads,
    fds = fds,
)
