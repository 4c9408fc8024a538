package com.yy.myuko.shared.domain.crash

import com.yy.myuko.core.platform.MyukoBuildConfig

/**
 * Debug switch `debug.linkage_crash`: a comma-separated list of sites (or "all") where debug
 * builds throw a simulated linkage error, to try the paths that contain one.
 */
object LinkageCrashSim {
    fun throwIfEnabled(site: String) {
        if (!MyukoBuildConfig.isDebug()) return
        val sites = MyukoBuildConfig.get("debug.linkage_crash")?.split(',')?.map { it.trim() } ?: return
        if ("all" in sites || site in sites) throw UnsatisfiedLinkError("simulated linkage error at $site")
    }
}

/** Whether this throwable, or one of its causes, is a [LinkageError] (missing class or library, rejected bytecode). */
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

/** The log line for a linkage error contained at [site]. */
fun verifyRejectLine(site: String, e: Throwable): String =
    "linkage_reject site=$site error=${e::class.simpleName} msg=${e.message ?: "-"}"
