package com.yy.myuko.feature.secure

/** Admission decision of one fuse check. */
internal data class RemoteCrashFuseAdmission(
    val allow: Boolean,
    val retry: Boolean,
    val state: RemoteCrashFuseState,
)
