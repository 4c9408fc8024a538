/*
 * Immutable record for one lease: its active count, pooling flag, clear state with a completion
 * result, and preloads in flight.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdResult
import kotlinx.coroutines.CompletableDeferred

internal data class AdvertisingLeaseEntry(
    val activeCount: Int,
    val pooledActive: Boolean,
    val clearPending: Boolean = false,
    val clearing: Boolean = false,
    val clearCompletion: CompletableDeferred<AdResult<Unit>>? = null,
    val preloadsInFlight: Int = 0,
)
