/*
 * Value describing one process exit: its name, reason and status codes, and a millisecond
 * timestamp.
 */
package com.yy.myuko.feature.secure

internal data class ProcessExitRecord(
    val processName: String,
    val reason: Int,
    val timestampMs: Long,
    val status: Int,
)
