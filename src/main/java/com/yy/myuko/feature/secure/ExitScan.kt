/*
 * Outcome of an exit scan: a crash flag and a millisecond watermark.
 */
package com.yy.myuko.feature.secure

internal data class ExitScan(
    val crashed: Boolean,
    val watermarkMs: Long,
)
