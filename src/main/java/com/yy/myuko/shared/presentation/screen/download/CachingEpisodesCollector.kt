/*
 * Reduces each batch of download tasks to their distinct vid values in ascending order and
 * forwards that list downstream.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.persistence.VideoTaskWithParts
import kotlinx.coroutines.flow.FlowCollector

class CachingEpisodesCollector(
    private val downstream: FlowCollector<List<Long>>,
) : FlowCollector<List<VideoTaskWithParts>> {
    override suspend fun emit(value: List<VideoTaskWithParts>) {
        // Vids 5, 3, 5 emit [3, 5]; an empty batch still emits an empty list.
        val ids = value
            .map { item -> item.task.vid }
            .distinct()
            .sorted()
        downstream.emit(ids)
    }
}
