package com.yy.myuko.shared.domain.crash

/**
 * A class that failed to link (a missing or rejected class, method or field): the SDK stays off,
 * the app runs on. Walks the cause chain a few levels.
 */
fun Throwable.isLinkageError(): Boolean {
    var current: Throwable? = this
    var depth = 0
    while (current != null && depth < 8) {
        if (current is LinkageError) return true
        current = current.cause
        depth++
    }
    return false
}

/** The log line for a linkage error swallowed at [site]. */
fun verifyRejectLine(site: String, error: Throwable): String =
    "event=linkage_reject site=$site error=${error::class.simpleName} message=${error.message}"

/** Simulates a linkage failure at a named site for debug tooling; off outside it. */
object LinkageCrashSim {
    /** The sites that throw; empty outside debug tooling. */
    @Volatile
    var enabledSites: Set<String> = emptySet()

    fun throwIfEnabled(site: String) {
        if (site in enabledSites) throw NoClassDefFoundError("simulated linkage failure at $site")
    }
}
