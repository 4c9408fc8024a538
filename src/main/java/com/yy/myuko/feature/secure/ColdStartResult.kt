/*
 * Pairs a crash-fuse state with whether this cold start was counted.
 */
package com.yy.myuko.feature.secure

internal data class ColdStartResult(
    val state: RemoteCrashFuseState,
    /** 本次冷启动是否被计数。 */
    val counted: Boolean,
)
