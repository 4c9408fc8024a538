package com.yy.myuko.shared.presentation.widget.dynamic.action

import com.yy.myuko.core.platform.currentTimeMillis

/** Which fixed ops a template's call action may reach; none is open to templates in this build. */
object TemplateActionPolicy {
    val allowedOps: Set<String> = emptySet()
}

/** Shows one hint text at most once per [windowMs], so a template cannot flood the user with toasts. */
class TemplateHintThrottle(
    private val windowMs: Long = 3_000L,
    private val nowMillis: () -> Long = ::currentTimeMillis,
) {
    private val lastShown = HashMap<String, Long>()

    fun shouldShow(text: String): Boolean = synchronized(lastShown) {
        val now = nowMillis()
        val last = lastShown[text]
        if (last != null && now - last in 0 until windowMs) return false
        lastShown[text] = now
        true
    }

    companion object {
        val shared = TemplateHintThrottle()
    }
}
