/*
 * Turns emitted lists of tombstone entities into a success-only Either that carries their distinct
 * video IDs, then forwards it to a wrapped collector.
 */
package com.yy.myuko.shared.data.playhistory

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity
import kotlinx.coroutines.flow.FlowCollector

class TombstoneVideoIdsCollector(
    private val collector: FlowCollector<Either<Nothing, Set<String>>>,
) : FlowCollector<List<PlayHistoryTombstoneEntity>> {
    override suspend fun emit(value: List<PlayHistoryTombstoneEntity>) {
        // Duplicate IDs collapse in the set, and an empty list emits an empty set.
        collector.emit(value.map { it.videoId.toString() }.toSet().right())
    }
}
