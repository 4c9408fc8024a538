/*
 * Runs the formal exchange for a prefetched remote source. It first clears deferred exchanges
 * queued for the same selection, then resolves the target quality and performs the exchange. The
 * elapsed time is written into a shared mutable reference, so whoever created that reference can
 * read it afterwards.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either

import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain

import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

/**
 * 预取源的正式换取：先丢弃同一选集的 deferred 正式换取，再按目标画质换取，
 * 并把换取耗时记入 [exchangeMs]。
 */
internal class PrefetchedFormalExchange(
    private val machine: PlaybackStateMachine,
    private val selection: EpisodeSelection,
    private val prepared: PreparedPlaySource.Remote,
    private val access: PlaybackState.AccessPending,
    private val exchangeMs: Ref.LongRef,
    private val mark: ValueTimeMark,
) {
    suspend fun invoke(): Either<PlaybackError, ResolvedPlaySource> {
        // The predicate matches only entries whose selection equals this one, so deferred entries
        // for other selections are left alone.
        machine.dropDeferredFormalExchange("full_chain") { it.selection == selection }
        val quality = machine.resolveTargetQuality(access)?.toDomain()
        val target = access.allowServerPlaylist
        val result = machine.exchangePrefetchedQualities(selection, prepared, quality, target)
        // The time is measured from the mark passed in, so it covers everything since that mark
        // was taken, not only this call. It is written for both Left and Right results.
        exchangeMs.element = mark.elapsedNow().inWholeMilliseconds
        return result
    }
}
