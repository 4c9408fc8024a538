/*
 * Receives each new episode list and, in order, reports new storage-full failures, prunes speed
 * tracking to the listed part ids, publishes the list as UpdateEpisodes, then schedules stall
 * clearing.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.coroutines.flow.FlowCollector

internal class EpisodeListCollector(
    private val model: CachingEpisodeDetailViewModel,
) : FlowCollector<List<CachingEpisodeUi>> {
    override suspend fun emit(value: List<CachingEpisodeUi>) {
        model.notifyNewStorageFullFailures(value)
        model.speedTracker.retainOnly(value.map { it.partId }.toSet())
        model.dispatchAction(
            CachingEpisodeDetailAction.UpdateEpisodes(value)
        )
        model.scheduleSpeedStallClear(value)
    }
}
