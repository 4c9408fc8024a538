package com.yy.myuko.shared.data.crash.exitinfo

/** Names of the platform's process exit reasons (ApplicationExitInfo.REASON_*). */
internal object ExitReasons {
    private val names = listOf(
        "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE", "ANR",
        "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE", "USER_REQUESTED",
        "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER", "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED",
    )

    /** The name of [reason], or `REASON_<n>` for a number this list does not know. */
    fun nameOf(reason: Int): String = names.getOrNull(reason) ?: "REASON_$reason"
}
