package com.yy.myuko.core.ui.foundation.effect

/**
 * The status bar icon requests on one window. The newest holder decides the icons; when the last
 * holder leaves, the icons go back to what they were before the first one came.
 */
internal class StatusBarIconHolds {
    private val holds = LinkedHashMap<Any, Boolean>()
    private var lightBefore = false

    /** [initialDark] true asks for light icons (for a dark background). */
    fun acquire(holder: Any, initialDark: Boolean, currentLight: Boolean, apply: (lightIcons: Boolean) -> Unit) {
        if (holds.isEmpty()) lightBefore = currentLight
        holds.remove(holder)
        holds[holder] = initialDark
        apply(!initialDark)
    }

    fun update(holder: Any, dark: Boolean, apply: (lightIcons: Boolean) -> Unit) {
        if (holder !in holds) return
        holds[holder] = dark
        if (holds.keys.last() == holder) apply(!dark)
    }

    fun release(holder: Any, apply: (lightIcons: Boolean) -> Unit) {
        if (holds.remove(holder) == null) return
        apply(holds.values.lastOrNull()?.not() ?: lightBefore)
    }
}
