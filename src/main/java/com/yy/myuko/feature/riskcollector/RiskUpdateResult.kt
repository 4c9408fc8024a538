/*
 * Result of syncTo: whether the store changed, the version now held, and an optional error code.
 */
package com.yy.myuko.feature.riskcollector

data class RiskUpdateResult(
    private val updated: Boolean,
    private val version: Long,
    private val error: String? = null,
)
