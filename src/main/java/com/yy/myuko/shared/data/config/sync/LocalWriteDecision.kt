/*
 * Possible outcomes for local config: keep it, clear the dirty state for an owner, or replace it
 * with remote values.
 */
package com.yy.myuko.shared.data.config.sync

sealed interface LocalWriteDecision {
    data object Keep : LocalWriteDecision
    data class ClearDirty(val ownerKey: String) : LocalWriteDecision
    data class ApplyRemote(val values: Map<String, String>) : LocalWriteDecision
}
