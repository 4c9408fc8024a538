/*
 * Immutable per-version state with a death count, optional trip and last-death times, and pending
 * and hold flags; defaults mean untripped.
 */
package com.yy.myuko.feature.secure

internal data class RemoteCrashFuseState(
    val versionCode: Long,
    val deaths: Int = 0,
    val trippedAtMs: Long? = null,
    val pending: Boolean = false,
    val pendingAtMs: Long = 0L,
    val exitWatermarkMs: Long = 0L,
    val lastDeathAtMs: Long? = null,
    val resultHold: Boolean = false
) {
    companion object
}
