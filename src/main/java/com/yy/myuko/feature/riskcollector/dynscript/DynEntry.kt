package com.yy.myuko.feature.riskcollector.dynscript

/** One script listed in a signed dynscript head. */
data class DynEntry(
    val scriptId: String,
    val contentVersion: Long,
    val sha256: String,
    val notAfter: Long,
    val enabled: Boolean,
)
