/*
 * Holds the pure helpers behind AdSlotTrace lines: they map AdError values to deny reason codes
 * and result aliases, clean tokens, and emit a fixed deny line for skips that happen before any
 * trace exists. The Kermit logger tagged "AdSlotTrace" is the default sink for both the class and
 * `traceAdSlotLocalSkip`.
 */
@file:JvmName("AdSlotTraceKt")

package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

/**
 * 本地错误对应的原因码（denyReason 列语汇）；非拒绝类错误 → 空串。
 */
internal fun localDenyReasonOf(err: AdError): String? = when (err) {
    // These are the same eight errors that `resolveAdSlotTraceResult` maps to "denied"; every
    // other error falls to an empty string, which prints as "-".
    AdError.NotEnabled -> "not_enabled"
    AdError.Preparing -> "sig_pending"
    AdError.QuotaExhausted -> "quotaExhausted"
    AdError.InitNotReady -> "init_not_ready"
    is AdError.SlotMisconfigured -> err.reason
    AdError.AnotherAdActive -> "another_ad_active"
    is AdError.NetworkError -> "sig_network_error"
    is AdError.PreparedRejected -> "prepared_rejected"
    else -> ""
}

internal val adSlotTraceLogger: Logger = logger("AdSlotTrace")

internal fun resolveAdSlotTraceResult(
    result: Either<AdError, AdSuccess>?,
    shown: Boolean,
    commitHandled: Boolean,
    loadAbandoned: Boolean,
    retryNoFillErrCode: String?,
): String {
    // A null result means the attempt ended without an outcome: "user_left" if it was neither
    // committed nor shown, otherwise "cancelled".
    if (result == null) return if (!commitHandled && !shown) "user_left" else "cancelled"
    return when (val err = result.leftOrNull()) {
        null -> "shown"
        AdError.Timeout -> "released_timeout"
        is AdError.TimedOutWithSignature -> "released_timeout"
        is AdError.NoFill, is AdError.LoadFailed -> when {
            // 加载已放弃时按超时释放处理，不报 load_failed。
            loadAbandoned -> "released_timeout"
            // The literal is compared exactly with the error code recorded by `onSdkError`, and
            // only after `loadAbandoned`, so an abandoned load never reports rate_limited.
            retryNoFillErrCode == "700660" -> "rate_limited"
            else -> "load_failed"
        }
        is AdError.PlayFailed -> "show_failed"
        is AdError.UserClosed, is AdError.CredentialExpired -> if (shown || commitHandled) "shown" else "cancelled"
        is AdError.ClaimResultUncertain -> "claim_uncertain"
        is AdError.ClaimNoNetwork -> "claim_no_network"
        is AdError.ClaimRejected -> "claim_rejected"
        // The `when` has no else branch, so it must cover every AdError subtype and will not
        // compile until a new one is mapped.
        AdError.NotEnabled, AdError.Preparing,
        AdError.QuotaExhausted, AdError.InitNotReady,
        is AdError.SlotMisconfigured, AdError.AnotherAdActive, is AdError.NetworkError,
        is AdError.PreparedRejected -> "denied"
    }
}

/** 原因码净化：仅保留字母、数字、`_` 与 `.`，截断到 32 字符，为空时输出 `-`。 */
internal fun sanitizeTraceToken(raw: String): String =
    raw.filter { it.isLetterOrDigit() || it == '_' || it == '.' }.take(32).ifEmpty { "-" }

/**
 * 未开始 trace 就本地跳过时的单条输出：只输出一行"槽位 + 原因码"，字段形状与正式行一致。
 */
internal fun traceAdSlotLocalSkip(
    slotCode: String,
    reason: String,
    sink: (line: String) -> Unit = { line -> adSlotTraceLogger.i { line } },
) {
    // Only the slot and reason are cleaned, so a reason of "no-fill!" prints as "nofill"; `cid` is
    // "-" and `waitMs` is 0 because no trace was started.
    sink(
        "AdSlotTrace slot=${sanitizeTraceToken(slotCode)} cid=- decision=deny" +
            " denyReason=${sanitizeTraceToken(reason)} acquire=na" +
            " sigMs=- waitMs=0 loadMs=- holdMs=- showAckMs=- result=denied errCode=- network=- pageMs=- playMs=-",
    )
}
