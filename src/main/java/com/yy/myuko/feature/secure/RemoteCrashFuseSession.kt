package com.yy.myuko.feature.secure

/** Process-side flags of the fuse (not stored). */
data class RemoteCrashFuseSession(
    /** A complete result arrived. */
    val resultSeen: Boolean = false,
    /** A death was already counted. */
    val deathCounted: Boolean = false,
)
