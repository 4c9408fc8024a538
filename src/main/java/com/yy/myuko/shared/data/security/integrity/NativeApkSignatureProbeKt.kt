/*
 * Turns the native signature check's raw JSON string into a NativeSigResult. Any SHA-256
 * fingerprint list is normalized into one canonical form: stripped, lowercased, filtered and
 * sorted, so equal sets compare equal as strings.
 */
package com.yy.myuko.shared.data.security.integrity

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** 规整native签名：去冒号、去首尾空白、转小写，过滤非64位hex后按字典序排序并以逗号拼接 */
internal fun normalizeNativeSha256(raw: String): String =
    raw.split(',')
        .map { it.replace(":", "").trim().lowercase() }
        .filter { it.matches(SHA256_HEX) }
        .sorted()
        .joinToString(",")

/**
 * 解析native返回的JSON串为[NativeSigResult]
 * 1. 空串/解析失败 -> unavailable（降级口径，不阻断）
 * 2. native_verified 不为true（含缺字段/null） -> unread（保守：未核验不算sig_mismatch）
 * 3. native_verified=true 且 h256 归一非空 -> OK + 签名
 * 4. native_verified=true 但 h256 缺失/非法 -> unread（非合法指纹，绝不误判mismatch）
 */
fun parseNativeSigResult(s: String?): NativeSigResult {
    // Null or whitespace-only input yields Unavailable before any parsing is attempted.
    if (s.isNullOrBlank()) return NativeSigResult.Unavailable
    // Valid JSON that is not an object, such as an array or a bare value, fails the cast and falls
    // back to Unavailable, just like malformed text.
    val obj = runCatching { parseJson.parseToJsonElement(s.trim()) as? JsonObject }
        .getOrNull() ?: return NativeSigResult.Unavailable  // 解析失败降级（不阻断）
    // A missing key or a non-primitive value here leaves verified null, which counts as not
    // verified.
    val verified = (obj["native_verified"] as? JsonPrimitive)?.booleanOrNull

    // 非true -> unread（false、缺字段、null 均不算mismatch）
    if (verified != true) return NativeSigResult.Unread

    // verified=true -> 透出签名
    val h256 = (obj["h256"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    // Example: "AB:CD…" loses its colons and case. An entry that is not exactly 64 hex characters,
    // such as "xyz", is dropped, so the result is empty and the status is Unread.
    val normalized = normalizeNativeSha256(h256.orEmpty())
    // 核验通过却无合法指纹：保守标unread（不当作mismatch），不阻断
    if (normalized.isEmpty()) return NativeSigResult.Unread
    return NativeSigResult(signature = normalized, status = "ok")
}

/** 64位小写hex校验（归一后逗号多段均需匹配） */
private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

/** 容错JSON解析器：忽略未知字段、宽松模式 */
private val parseJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
