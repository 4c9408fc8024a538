/*
 * Immutable snapshot of all leases keyed by type and placement, plus clear-all flags, the
 * clear-all completion and prerequisite error, and whether preloads are accepted.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdResult
import kotlinx.coroutines.CompletableDeferred

internal data class AdvertisingLeaseRegistryState(
    val entries: Map<AdvertisingLeaseKey, AdvertisingLeaseEntry> = emptyMap(),
    val clearAllPending: Boolean = false,
    val clearAllInProgress: Boolean = false,
    val clearAllCompletion: CompletableDeferred<AdResult<Unit>>? = null,
    val clearAllPrerequisiteFailure: AdError? = null,
    val acceptingPreloads: Boolean = true,
)
