/*
 * Turns one ad pool load outcome into a single log string, never failing on odd input.
 */
package com.yy.myuko.feature.advertising.preload

/**
 * 构造一行广告池加载结果的跟踪日志：广告位只保留末 4 位，错误码只保留字母、数字和 '-'，最多 16 位。
 */
public fun adPoolTraceLine(placementId: String, success: Boolean, errCode: String?, loadMs: Long): String {
    val tail = placementId.takeLast(4)
    val sym = if (success) "success" else "failed"
    // Successes always print '-'; a code like "!!" filters to empty and also prints '-'.
    val safeErr = if (success) "-" else (errCode ?: "-").filter { it.isLetterOrDigit() || it == '-' }.take(16).ifEmpty { "-" }
    if (loadMs < 0) {
        return "AdPoolTrace placement=\u2026$tail result=$sym errCode=$safeErr loadMs=-"
    }
    return "AdPoolTrace placement=\u2026$tail result=$sym errCode=$safeErr loadMs=$loadMs"
}
