package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.coroutines.Deferred

/** 服务端错误状态区间（5xx）。 */
internal val SERVER_ERROR_STATUS = 500..599

/** 高优先级 op。 */
val RDIC_HIGH_PRIORITY_OPS = setOf(
    "video.detail",
    "home.load",
    "type.listActive",
    "video.categoryList",
    "resolve.episodes",
    "resolve.qualities",
    "resolve.exchange",
    "resolve.sign",
    "cloudvod.ticket",
)

/** 低优先级 op。 */
val RDIC_LOW_PRIORITY_OPS = setOf(
    "behavior.report",
    "device.heartbeat",
    "diagnostic.play",
    "diagnostic.crash",
    "ad.reportEvent",
    "push.token",
)

/** 服务端 dormant op 标记：503 body 含其中之一即判为 dormant。 */
val DORMANT_MARKERS = listOf("op dormant", "op not provisioned")

/** 在 dormant 503 上保留短窗口的 op。 */
val DORMANT_KEEP_SHORT_WINDOW_OPS = setOf("auth.negotiate")

/** status=503 且 body 含 [DORMANT_MARKERS] 之一（忽略大小写）。 */
fun isDormant503(r: RdicResponse): Boolean =
    r.status == 503 && DORMANT_MARKERS.any { r.body.contains(it, ignoreCase = true) }

/**
 * 断路器判定：
 * - 未送达 core（[RdicResponse.sentToCore]==false）、dormant 503、L4 失败、L4 解压失败 → NEUTRAL
 * - status 在 [RDIC_CIRCUIT_FAILURE_STATUS] → FAILURE
 * - 其余 → SUCCESS
 */
fun breakerVerdictOf(r: RdicResponse): RdicBreakerVerdict =
    when {
        // The NEUTRAL checks come before the status check, so a dormant or L4 503 is never counted
        // as FAILURE, even when its status falls in RDIC_CIRCUIT_FAILURE_STATUS.
        !r.sentToCore -> RdicBreakerVerdict.NEUTRAL   // core 从未尝试
        isDormant503(r) -> RdicBreakerVerdict.NEUTRAL // 接口不可用，非上游失败
        l4FailureReason(r.status, r.body) != null ->
            RdicBreakerVerdict.NEUTRAL                // L4 失败
        r.isL4DecompressFailure() ->
            RdicBreakerVerdict.NEUTRAL                // L4 解压失败
        r.status in RDIC_CIRCUIT_FAILURE_STATUS ->
            RdicBreakerVerdict.FAILURE                // 计入断路器的失败状态
        else -> RdicBreakerVerdict.SUCCESS
    }

/** 调用记录（所有用户调用，含失败）。 */
fun callRecordOf(op: String, r: RdicResponse, elapsedMs: Long): RdicCallRecord {
    val l4Reason = l4FailureReason(r.status, r.body)
    val outcome = when {
        // Dormant is tested before the L4 reason, so a 503 that matches both is recorded as
        // "dormant". The detail field still carries the L4 reason.
        isDormant503(r) -> "dormant"
        l4Reason != null -> "l4_down"
        r.status in 200..299 -> "ok"
        else -> "http"
    }
    return RdicCallRecord(op, outcome, r.status, elapsedMs, l4Reason, r.sentToCore)
}

fun channelSignalOf(op: String, r: RdicResponse): RdicChannelSignal? {
    // A dormant 503 says nothing about the channel, so no signal is sent. Every other response,
    // including HTTP errors, counts as INVOKE_OK.
    if (isDormant503(r)) return null
    val reason = l4FailureReason(r.status, r.body)
    return if (reason != null) {
        RdicChannelSignal(RdicChannelSignalKind.L4_UNAVAILABLE, op, reason)
    } else {
        RdicChannelSignal(RdicChannelSignalKind.INVOKE_OK, op)
    }
}

/** Receives events until one whose token is still in the pending table; the others are dropped. */
internal suspend fun RequestBus.receiveLive(
    pendingTable: PendingTable,
    requestChanged: Deferred<Unit>,
    highPriority: Boolean,
    lowPriority: Boolean,
): InvokeEvent? {
    while (true) {
        val event = receivePrioritized(
            requestChanged = requestChanged,
            highPriority = highPriority,
            lowPriority = lowPriority,
        ) ?: return null
        // An event whose token is no longer pending is skipped and the loop waits again. A null
        // from receivePrioritized ends the wait at once.
        if (pendingTable.contains(event.token)) return event
    }
}
