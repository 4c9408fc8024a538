package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.atomic.AtomicReference

/**
 * Debug 手测路径的 403 模拟。
 *
 * spec 语法 = `<fromSegment>:<variant>`：
 * - `4:once`：segment >= 4 的请求中，同一 spec 只有第一次返回 403，之后放行
 * - `4:always`：segment >= 4 的请求永远返回 403
 * - `4`（缺省 variant）等同 `4:once`
 *
 * variant 大小写不敏感；fromSegment 必须 >= 0。spec 关闭（空串/非法）时已消耗记录清空，
 * 让重设同样 spec 能再次生效。
 */
object DebugForcePlay403 {
    data class Spec(val fromSegment: Int, val always: Boolean)

    /**
     * once 模式下已消耗的 spec（trim + 小写）；spec 关闭时清空。
     */
    private val consumed = AtomicReference<String?>(null)

    /**
     * 返回 null 表示 spec 关闭；非法 spec 也按 null 处理。
     */
    internal fun parse(spec: String?): Spec? {
        val trimmed = spec?.trim()?.lowercase().orEmpty()
        if (trimmed.isEmpty()) return null
        val numberPart = trimmed.substringBefore(':')
        val fromSegment = numberPart.toIntOrNull() ?: return null
        if (fromSegment < 0) return null
        /**
         * "4" has no colon, so it defaults to once. "4:" leaves an empty variant and parses to
         * null.
         */
        val variant = trimmed.substringAfter(':', missingDelimiterValue = "once")
        val always = when (variant) {
            "once" -> false
            "always" -> true
            else -> return null
        }
        return Spec(fromSegment, always)
    }

    /**
     * `spec` 是当前 debugProperty，`null / ''` 表示关闭；
     * `segIndex < fromSegment` 永远不模拟；匹配后按 `always` 决定：
     * - always：每次返回 403
     * - once：只对**同一 spec 字符串**的**第一次**返回 403，
     *   spec 一旦被消耗（第一次返回 403 后），后续相同 spec 不再触发，
     *   避免 refetch 回灌后同一 segment 反复 403 不可恢复。
     */
    fun statusFor(spec: String?, segIndex: Int?, isFirstAttempt: Boolean): Int? {
        val parsed = parse(spec) ?: run {
            // Only a non-null blank or invalid spec clears the record. A null spec keeps it.
            if (spec != null) consumed.set(null)
            return null
        }
        val index = segIndex ?: return null
        if (index < parsed.fromSegment) return null
        if (parsed.always) return 403
        // The key is normalised, so " 4:ONCE " and "4:once" share one consumption.
        val key = spec!!.trim().lowercase()
        val previous = consumed.get()
        if (previous == key) return null // 同一 spec 已消耗，后续放行
        // Retries before any first attempt has consumed the key still get 403.
        if (!isFirstAttempt) return 403
        // 首次：消耗并返回 403（按 spec key），下次 refetch 后再次请求会被放行
        return if (consumed.compareAndSet(previous, key)) 403 else null
    }
}
