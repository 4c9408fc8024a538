/*
 * Keeps pending tip keys in an atomic immutable set. mark adds a non-empty key, and take removes
 * it, so each mark yields at most one true.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.atomicfu.atomic

/**
 * 待展示软解提示的键集合：标记后由 [take] 一次性消费。
 */
class SoftwareDecodeOverCapTipMarks {

    private val marked = atomic<Set<String>>(emptySet())

    fun clear() { marked.value = emptySet() }

    fun mark(key: String) {
        if (key.isEmpty()) return
        // Retries with a fresh snapshot whenever another thread changed the set between the read
        // and compareAndSet.
        while (true) {
            val before = marked.value
            if (marked.compareAndSet(before, before + key)) return
        }
    }

    /** 是否已标记；取出时消费（返回 true 并移除）。 */
    fun take(key: String): Boolean {
        while (true) {
            val before = marked.value
            if (!before.contains(key)) return false
            val after = before - key
            if (marked.compareAndSet(before, after)) return true
        }
    }
}
