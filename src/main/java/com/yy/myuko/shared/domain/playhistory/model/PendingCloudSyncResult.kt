/*
 * Tallies for a pending cloud sync: sent, failed, superseded and remaining, each defaulting to
 * zero.
 */
package com.yy.myuko.shared.domain.playhistory.model

data class PendingCloudSyncResult(
    val sent: Int = 0,
    val failed: Int = 0,
    val superseded: Int = 0,
    val remaining: Int = 0
)
