/*
 * Turns one block-page observation and its device and app environment into a CrashReport.
 * blockPageMessage builds a one-line summary, and buildBlockPageReport places it both bare and
 * behind the exception class. filterNumericExtras turns intent extras into sorted key=value
 * strings. isShieldBlockActivity decides whether a class name counts as a block page.
 */
@file:JvmName("BlockPageReporterKt")

package com.yy.myuko.app.tinker

import com.yy.myuko.shared.domain.crash.model.CrashReport
import java.util.UUID

/**
 * This is the report's exception class, and it also prefixes the trace text, which then reads
 * "ShieldBlockPageObserved: shield block page launched ...".
 */
internal const val BLOCK_PAGE_EXCEPTION_CLASS = "ShieldBlockPageObserved"

/**
 * A class name matches when it equals this name exactly or ends with it after a dot, so
 * "a.b.SupportBlockActivity" counts but "a.b.MySupportBlockActivity" does not.
 */
internal const val SHIELD_BLOCK_ACTIVITY_SIMPLE_NAME = "SupportBlockActivity"

/** 报告中保留的 extras 条数上限 */
internal const val MAX_BLOCK_PAGE_EXTRAS = 16

/** 将拦截页观测构造成一条崩溃报告 */
internal fun buildBlockPageReport(
    observation: BlockPageObservation,
    env: BlockPageEnv,
    crashId: String,
    ts: Long,
): CrashReport {
    val summary = blockPageMessage(observation, env)
    // The arguments are positional, so their order must follow the CrashReport constructor. The
    // caller passes crashId and ts, so rebuilding the report for the same observation keeps its
    // identity.
    return CrashReport(
        crashId,
        ts,
        "block-page-observer",
        BLOCK_PAGE_EXCEPTION_CLASS,
        summary,
        "$BLOCK_PAGE_EXCEPTION_CLASS: $summary",
        env.appVersion,
        env.osVersion,
        env.deviceModel,
        env.hotplugVersion,
        observation.sinceProcessStartMs,
        2,
        "observe",
        "observe",
    )
}

/** 只保留数值/布尔类型的 extras，按 key 排序，最多 [MAX_BLOCK_PAGE_EXTRAS] 条，key 截断到 64 字符 */
internal fun filterNumericExtras(extras: Map<String, Any?>): List<String> =
    extras.entries
        .filter {
            // Only Boolean and primitive numeric values pass; strings, nulls and other objects are
            // dropped. Sorting happens before the cut to 16, so the same keys survive on every
            // build. For example, {b=1, a=true, c="x"} yields ["a=true", "b=1"].
            when (it.value) {
                is Boolean, is Byte, is Short, is Int, is Long, is Float, is Double -> true
                else -> false
            }
        }.sortedBy { it.key }
        .take(MAX_BLOCK_PAGE_EXTRAS)
        .map { "${it.key.take(64)}=${it.value}" }

/** 类名为 `SupportBlockActivity`（简单名或任意包名下）即视为拦截页 */
internal fun isShieldBlockActivity(className: String?): Boolean = className != null && (className == SHIELD_BLOCK_ACTIVITY_SIMPLE_NAME || className.endsWith(".$SHIELD_BLOCK_ACTIVITY_SIMPLE_NAME"))

/** 拦截页观测的报告正文 */
internal fun blockPageMessage(observation: BlockPageObservation, env: BlockPageEnv): String =
    buildString {
        append("shield block page launched (observation only, not a crash; R202610145005566)")
        append(" via=").append(observation.via)
        append(" cls=").append(observation.activityClass)
        append(" sinceProcessStartMs=").append(observation.sinceProcessStartMs)
        append(" device=").append(env.manufacturer).append(' ').append(env.model)
        append(" android=").append(env.release).append("/sdk").append(env.sdkInt)
        append(" app=").append(env.appVersion)
        append(" extras=")
        // Null extras, as on the registration path, print as n/a, while a callback hit with no
        // numeric extras prints as [].
        append(observation.extras?.joinToString(",", "[", "]") ?: "n/a")
    }

/** 报告 ID：时间戳 + 12 位随机十六进制 */
internal fun newCrashId(ts: Long): String = "${ts}_${UUID.randomUUID().toString().replace("-", "").take(12)}"
