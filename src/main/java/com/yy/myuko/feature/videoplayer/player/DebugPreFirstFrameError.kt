/*
 * Parses a pre-first-frame error delay and gates how often it fires. A once spec fires only on the
 * first armFor call for a given normalized string, and an always spec fires on every call.
 * consumed holds the last fired key atomically, and an empty or invalid value clears it, so the
 * same string can fire again later.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.atomic.AtomicReference

/**
 * 首帧前错误注入的解析与单次发射闸门。
 *
 * 注入值：`N[,once|always]`（N≥0，即 delayMs；不区分大小写）。
 * - `N` / `N,once`：同一注入串仅首次 [armFor] 返回 [Spec]，重复调用返回 null。
 * - `N,always`：每次调用都返回 [Spec]。
 * 空串或无效串返回 null，并重置闸门。
 */
internal object DebugPreFirstFrameError {
    /**
     * Holds the trimmed, lowercased string of the last once spec that fired; null after an invalid
     * or empty value.
     */
    private val consumed = AtomicReference<String?>(null)

    /** 解析并（非 always 时）单次发射闸门：同一注入串仅首次调用返回 Spec，其余返回 null。 */
    fun armFor(injectValue: String?): Spec? {
        val spec = parse(injectValue)
        if (spec == null) {
            consumed.set(null)
            return null
        }
        // Always specs neither read nor update consumed, so a once key fired earlier stays
        // recorded.
        if (spec.always) return spec
        val key = injectValue?.trim()?.lowercase() ?: ""
        // getAndSet lets only one of several concurrent callers with the same key see a different
        // previous value. Only the last key is stored, so switching A to B and back to A fires A
        // again.
        return if (consumed.getAndSet(key) == key) null else spec
    }

    /** 解析注入串 `N[,once|always]`，缺省为 once。 */
    internal fun parse(injectValue: String?): Spec? {
        // The string is lowercased before the split, so "ALWAYS" is accepted, but fields are not
        // trimmed, so "5, always" is invalid.
        val parts = injectValue?.trim()?.lowercase().orEmpty().ifEmpty { return null }.split(',')
        if (parts.size > 2) return null
        val delayMs = parts[0].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val always = when (parts.getOrNull(1)) {
            "always" -> true
            null, "once" -> false
            else -> return null
        }
        return Spec(delayMs = delayMs, always = always)
    }

    data class Spec(val delayMs: Long, val always: Boolean)
}
