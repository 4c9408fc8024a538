package com.yy.myuko.shared.data.diag

import com.yy.myuko.core.platform.logger

/** Writes the system's default-network callbacks to the log, and so to the diagnostics ring log. */
object DiagNetCallbacks {
    private val log = logger("DiagNet")

    fun onAvailable(handle: Long, nowMs: Long) {
        log.i { "net available handle=$handle at=$nowMs" }
    }

    fun onBlockedStatusChanged(blocked: Boolean) {
        log.i { "net blocked=$blocked" }
    }

    fun onLost(nowMs: Long) {
        log.i { "net lost at=$nowMs" }
    }
}
