/*
 * Keeps recorded error codes per line key in one atomic immutable map. record and forget rebuild
 * the whole map and retry compare-and-set until no concurrent write came in between. Reads see a
 * single snapshot.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlinx.atomicfu.atomic

/**
 * 按线记录强制约束类解码失败的错误码；换线时可据此跳过已记过的错误码。错误码比较忽略大小写。
 */
class DecodeCapabilityFailureMemory {
    // 可能被并发写入，用 compareAndSet 合并以免丢失更新。
    private val failed = atomic<Map<String, Set<String>>>(emptyMap())

    /** 该线已记下的错误码（空=未记录）。 */
    fun codes(line: String): Set<String> = failed.value[line].orEmpty()

    /** 该线的该错误码是否已记下。 */
    fun isFailed(line: String, code: String): Boolean = codes(line).any { it.equals(code, ignoreCase = true) }

    /** 记下该线的该错误码。 */
    fun record(line: String, code: String) {
        while (true) {
            val cur = failed.value
            val next = cur[line].orEmpty()
            // Set plus stores the code as given, so codes that differ only in case can both be
            // present. isFailed and forget still treat them as one.
            val merged = cur + (line to next + code)
            if (failed.compareAndSet(cur, merged)) return
        }
    }

    /** 撤销该线的该错误码，同线其它错误码不动。 */
    fun forget(line: String, code: String) {
        while (true) {
            val cur = failed.value
            // A line whose set becomes empty stays in the map; toString filters such lines out.
            val next = cur[line].orEmpty().filterNot { it.equals(code, ignoreCase = true) }.toSet()
            if (failed.compareAndSet(cur, cur + (line to next))) return
        }
    }

    override fun toString(): String = failed.value.filterValues { it.isNotEmpty() }.toString()
}
