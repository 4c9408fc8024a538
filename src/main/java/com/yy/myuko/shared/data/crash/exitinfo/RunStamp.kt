package com.yy.myuko.shared.data.crash.exitinfo

/**
 * Identity of one app run, kept so that a later exit record with the same [pid] can be attributed
 * to it: the patch versions it ran with, its uncaught-handler chain, the startup phase it reached
 * and its start time (wall clock, ms).
 */
data class RunStamp(
    val pid: Int,
    val hotplugVersion: String? = null,
    val hookChain: String? = null,
    val phase: String? = null,
    val startWallMs: Long? = null,
    val patchLoadedVersion: String? = null,
)
