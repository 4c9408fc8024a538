/*
 * Builds the reports for mandatory update failures and releases. buildMandatoryReport turns a
 * MandatoryFailureEvent, a MandatoryReportBase and optional environment fields into a
 * PatchReportRequest whose context is a flat string map. mandatorySendResultOf maps the send
 * outcome to Sent, Retry or Drop. newMandatoryTraceId supplies the trace id, and
 * toMandatoryReportBase derives the base from a check request.
 */
package com.yy.myuko.business.hotplug.mandatory

import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchReportRequest
import com.yy.myuko.core.platform.logger
import kotlin.uuid.Uuid

internal val logger: Logger by lazy { logger("Hotplug.Mandatory") }

/**
 * 4xx 中仍视作可重试的状态码；其它 4xx 不重试。
 */
private val RETRYABLE_4XX = setOf(401, 408, 429)

/** 去掉 URL 的查询串，保留 scheme://host/path。 */
private val URL_QUERY = Regex("""(https?://[^\s?]+)\?\S*""")

/**
 * Captures done and total, so "3/10 chunks" gives groups "3" and "10"; only the first match in the
 * text is used.
 */
private val CHUNKS = Regex("""(\d+)/(\d+) chunks""")

/**
 * Each key is copied from deviceContext only when present and non-blank, in this order.
 */
private val DEVICE_KEYS = listOf("brand", "model", "osVersion", "appVersion")

/** cdn host 抽取：http(s)://host[:port]/path → host；取不到返回 null（字段省略）。 */
private fun cdnHost(downloadUrl: String): String? {
    val afterScheme = downloadUrl.substringAfter("://", missingDelimiterValue = "")
    val host = afterScheme.substringBefore('/').substringBefore('?').substringBefore(':')
    return host.takeIf { it.isNotBlank() }
}

/**
 * Verify reports as "md5" and Install as "apply"; the exhaustive when means adding a FailStage
 * fails compilation here until it is named.
 */
private fun FailStage.reportName(): String = when (this) {
    FailStage.Download -> "download"
    FailStage.Verify -> "md5"
    FailStage.Install -> "apply"
    FailStage.Check -> "check"
    FailStage.Cooldown -> "cooldown"
}

/**
 * 组装 mandatory 失败 / 放行的上报载荷。
 */
internal fun buildMandatoryReport(
    event: MandatoryFailureEvent,
    base: MandatoryReportBase,
    fields: MandatoryReportEnvFields?,
    totalBytes: Long,
    traceId: String,
): PatchReportRequest {
    val rawError = event.rawError?.let { raw ->
        URL_QUERY.replace(raw, "$1").take(500)
    }
    // rawError 是「$done/$total chunks」片段的唯一取源。
    val chunks = rawError?.let { CHUNKS.find(it) }

    // Optional keys are left out rather than written as empty strings, so readers must treat
    // absence as unknown.
    val data: Map<String, String> = buildMap {
        put("scene", "mandatory")
        put("action", if (event.release) "release" else "failure")
        put("stage", event.stage.reportName())
        put("attempt", event.attempt.toString())
        put("released", event.released.toString())
        event.patchPackage?.let { put("updatePackageId", it.updatePackageId) }
        rawError?.let { put("rawError", it) }
        // cdnHost is added only when there is a patch package and its URL yields a non-blank host.
        event.patchPackage?.let { cdnHost(it.downloadUrl) }?.let { put("cdnHost", it) }
        chunks?.let {
            put("chunksDone", it.groupValues[1])
            put("chunksTotal", it.groupValues[2])
        }
        event.bytesDone?.let { put("bytesDone", it.toString()) }
        put("elapsedMs", event.elapsedMs.toString())
        fields?.netType?.takeIf { it.isNotBlank() }?.let { put("netType", it) }
        fields?.carrier?.takeIf { it.isNotBlank() }?.let { put("carrier", it) }
        for (key in DEVICE_KEYS) {
            base.deviceContext[key]?.takeIf { it.isNotBlank() }?.let { put(key, it) }
        }
        fields?.userId?.takeIf { it.isNotBlank() }?.let { put("userId", it) }
        // totalBytes is always written, even when it is 0.
        put("totalBytes", totalBytes.toString())
    }
    // eventType is DownloadFail for every stage and for releases; errorCode is ApplyFailed only
    // for Install and DownloadError otherwise.
    return PatchReportRequest(
        taskId = base.taskId,
        eventType = PatchReportEventType.DownloadFail,
        deviceId = base.deviceId,
        baseVersion = base.baseVersion,
        patchVersion = base.patchVersion,
        errorCode = if (event.stage == FailStage.Install) ErrorCode.ApplyFailed else ErrorCode.DownloadError,
        errorMsg = when {
            // Cooldown is tested before release, so a cooldown event with release = true still
            // gets the cooldown text, and other failures fall back to the stripped rawError, which
            // may be null.
            event.stage == FailStage.Cooldown -> "released by 24h cooldown after give-up"
            event.release -> "released after ${event.attempt} failures"
            else -> rawError
        },
        context = data,
        traceId = traceId,
    )
}

/** [DomainError] → 上报结果判定；null 表示发送成功。 */
internal fun mandatorySendResultOf(error: DomainError?): MandatorySendResult = when (error) {
    // Unauthorized and any unlisted error type are retried, while Serialization errors are
    // dropped.
    null -> MandatorySendResult.Sent
    is DomainError.Network.Unauthorized -> MandatorySendResult.Retry
    is DomainError.Network.Http -> if (error.code in 400..499 && error.code !in RETRYABLE_4XX) {
        // For example, 404 is dropped, 429 is retried, and 503 falls outside 400..499 and is
        // retried.
        MandatorySendResult.Drop
    } else {
        MandatorySendResult.Retry
    }
    is DomainError.Serialization -> MandatorySendResult.Drop // 请求体坏了重试也是坏的
    else -> MandatorySendResult.Retry
}

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
internal fun newMandatoryTraceId(): String {
    // 随机 UUID 的 128 位写成 32 位十六进制串
    val uuid = Uuid.random()
    // toULong prints negative halves as unsigned hex, and padStart keeps leading zeros so each
    // half is 16 chars and the id is always 32.
    return uuid.toLongs { mostSignificantBits, leastSignificantBits ->
        mostSignificantBits.toULong().toString(16).padStart(16, '0') +
            leastSignificantBits.toULong().toString(16).padStart(16, '0')
    }
}

/**
 * 由检查请求的环境字段与 [taskId] 构造上报基座。
 */
fun PatchCheckRequest.toMandatoryReportBase(taskId: String): MandatoryReportBase =
    MandatoryReportBase(
        taskId = taskId,
        deviceId = deviceId,
        baseVersion = baseVersion,
        patchVersion = patchVersion,
        deviceContext = context,
    )
