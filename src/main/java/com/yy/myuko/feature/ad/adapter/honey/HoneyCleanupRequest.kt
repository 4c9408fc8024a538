/*
 * Describes one cleanup: its completion deferred, the entries to release, the deferreds it depends
 * on, and whether to start.
 */
package com.yy.myuko.feature.ad.adapter.honey

import com.yy.myuko.feature.ad.facade.AdResult
import kotlinx.coroutines.CompletableDeferred

internal data class HoneyCleanupRequest(
    val completion: CompletableDeferred<AdResult<Unit>>,
    val entries: List<PreloadEntry> = emptyList(),
    val prerequisites: List<CompletableDeferred<AdResult<Unit>>> = emptyList(),
    val shouldStart: Boolean = false,
)
