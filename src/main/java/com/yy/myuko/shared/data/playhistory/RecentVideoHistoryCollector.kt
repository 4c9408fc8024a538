/*
 * Wraps a downstream collector of domain history records so that database rows can be emitted into
 * it.
 */
package com.yy.myuko.shared.data.playhistory

import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordWithMeta
import com.yy.myuko.shared.data.playhistory.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

class RecentVideoHistoryCollector(
    private val collector: FlowCollector<List<VideoHistoryRecord>>,
) : FlowCollector<List<PlayHistoryRecordWithMeta>> {
    override suspend fun emit(value: List<PlayHistoryRecordWithMeta>) {
        // Each list is mapped row by row, keeping its order and size.
        collector.emit(value.map { row -> row.toDomain() })
    }
}
