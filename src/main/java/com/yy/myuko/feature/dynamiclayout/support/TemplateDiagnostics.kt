package com.yy.myuko.feature.dynamiclayout.support

/**
 * Invalid-template diagnostics, warned once per key within the current
 * process. Space is capped: after that many distinct keys new keys are dropped
 * and a single "suppressed" line is written.
 */
object TemplateDiagnostics {
    private const val MAX_KEYS = 64

    private val seen = LinkedHashSet<String>()
    private val lock = Any()
    private var suppressedLogged = false

    private var warn: (String) -> Unit = {}

    /** Sets the sink for warning lines; it does nothing by default. */
    fun setWarn(warn: (String) -> Unit) {
        this.warn = warn
    }

    fun warnOnce(
        key: String,
        line: String,
    ) {
        // warn is called after the lock is released, so the sink never runs while holding it.
        var emit = false
        var suppressed = false
        synchronized(lock) {
            // A key already warned emits nothing, not even the suppressed line.
            if (key in seen) return@synchronized
            if (seen.size < MAX_KEYS) {
                seen.add(key)
                emit = true
            } else if (!suppressedLogged) {
                suppressedLogged = true
                suppressed = true
            }
        }
        if (emit) warn(line)
        if (suppressed) warn("template_diagnostics_suppressed max=$MAX_KEYS")
    }
}
