/*
 * Remembers which keys already showed the switch tip, using a compare-and-set retry on an atomic
 * immutable set. markFirst returns true to exactly one caller per non-empty key until clear.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.atomicfu.atomic

/** 自动切软解提示去重：每个键只提示一次。 */
class SoftwareDecodeSwitchTipDedupe {

    private val shown = atomic<Set<String>>(emptySet())

    fun clear() { shown.value = emptySet() }

    /** 首次见到该键时返回 true（调用方该展示提示），后续重复返回 false；空键返回 false。 */
    fun markFirst(tag: String): Boolean {
        if (tag.isEmpty()) return false
        while (true) {
            val before = shown.value
            if (before.contains(tag)) return false
            val after = before + tag
            if (shown.compareAndSet(before, after)) return true
        }
    }

    companion object {
        /** 由播放地址与集 tag 组成的唯一键；集 tag 为空时返回空串。 */
        fun key(url: String?, episodeTag: String): String {
            if (episodeTag.isEmpty()) return ""
            // A null url becomes "-", so (null, "ep3") gives "-|ep3".
            return "${url ?: "-"}|$episodeTag"
        }
    }
}
