/*
 * Turns a quality pick during playback into a selection outcome, or parks it when an earlier
 * switch has not finished. The switch use case finds the target among the current options, and the
 * outcome is built from that option's own address when it can play now. Otherwise the episode's
 * source is prepared and resolved again at that quality. Errors become VIP, login, empty-playable
 * or plain failure outcomes. Because the use-case calls suspend, the final write checks the live
 * state again and queues the request when that state has moved on.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import arrow.core.flatMap
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionOutcome
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel

/**
 * [PlaybackAction.SelectQuality] while playing: looks the quality up among the episode's options
 * (and fetches its address when the option has none that still holds) and leaves the outcome in
 * [PlaybackState.Playing.qualitySelectionOutcome] for [PlaybackQualitySwitchReducer]. A selection
 * made while another one is still under way waits as the queued request, which runs here once the
 * switch before it has ended.
 */
internal class PlayingSelectQualityHandler(
    private val machine: PlaybackStateMachine,
) {
    /**
     * Returns the state with either an outcome to apply or the request queued; it never switches
     * the player itself.
     */
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        request: PlaybackQualitySelectionRequest,
    ): ChangedState<PlaybackState> {
        // The snapshot taken before any suspending call; the final mutate compares the live
        // selection against it.
        val playing = state.snapshot
        // Another switch is still pending or applying, so this request overwrites any earlier
        // queued one and waits.
        if (playing.qualitySelectionOutcome != null || playing.qualitySwitchApplying != null) {
            return state.mutate { copy(queuedQualityRequest = request) }
        }
        // Nothing to switch. The queue is cleared only when this very request object was the
        // queued one, so a newer queued request survives.
        if (request.quality.sameCodeAs(playing.selectedQuality.quality)) {
            return state.mutate { copy(queuedQualityRequest = queuedQualityRequest.takeUnless { it === request }) }
        }
        // These side effects run for user picks only and happen before the switch, even if the
        // switch then fails.
        if (!request.isSystemInitiated) {
            machine.userQualityPickCounter.incrementAndGet()
            machine.forgetSlowStartDowngrade(playing.selection)
            machine.qualityAutoDowngrade.onManualQualitySwitch()
            // A pick of the user's own ends the automatic quality.
            machine.autoQualityMode.value = false
        }
        // The domain options keep the order of playing.qualityOptions, so the index the use case
        // returns also indexes the UI list.
        val options = playing.qualityOptions.map { it.toDomain() }
        val current = playing.selectedQuality.quality.toDomain()
        val target = request.quality.toDomain()
        // Only the user's own pick is kept as the preference.
        val switched = if (request.isSystemInitiated || request.keepPreference) {
            // System requests and picks that keep the preference take the auto path.
            machine.switchQualityUseCase.switchForAuto(machine.videoId, options, current, target)
        } else {
            machine.switchQualityUseCase(machine.videoId, options, current, target)
        }
        // A use-case error is mapped with resolvedRemotely = false, so it ends as VIP, login or
        // plain failure, never as an empty playable.
        val outcome = when (switched) {
            is Either.Left -> outcomeOf(request, switched.value, resolvedRemotely = false)
            is Either.Right -> {
                val option = playing.qualityOptions[switched.value.index]
                // A local option plays as it is. A remote one needs a non-blank address that has
                // not expired by the wall clock.
                val playableHere = option.isLocal ||
                    (option.playUrl.isNotBlank() && !option.isRemoteUrlExpiredAt(machine.wallClockMs()))
                if (playableHere) {
                    PlaybackQualitySelectionOutcome.Success(
                        request = request,
                        newPlayable = switched.value.playable,
                        newQualityIndex = switched.value.index,
                        qualityLabel = switched.value.quality,
                        qualityOptions = playing.qualityOptions,
                        resolvedRemotely = false,
                    )
                } else {
                    // The option has no usable address, so the episode's source is fetched anew at
                    // the requested quality.
                    resolveRemotely(playing, request)
                }
            }
        }
        PlaybackStateMachine.Logger.i {
            "event=quality_select episode=${decodeRetryKey(playing.selection)} to=${request.quality.code} " +
                "source=${request.source} outcome=${outcome::class.simpleName}"
        }
        return state.mutate {
            // While the calls above suspended, another outcome may have landed or the episode may
            // have changed. The request is then queued instead of writing a stale outcome.
            if (qualitySelectionOutcome != null || selection != playing.selection) {
                copy(queuedQualityRequest = request)
            } else {
                // Auto quality stays on only for system requests, and autoQualityDecided stays
                // true once any user pick lands.
                copy(
                    qualitySelectionOutcome = outcome,
                    queuedQualityRequest = queuedQualityRequest.takeUnless { it === request },
                    autoQuality = autoQuality && request.isSystemInitiated,
                    autoQualityDecided = autoQualityDecided || !request.isSystemInitiated,
                )
            }
        }
    }

    /** The option has no address that still holds: the episode's source is fetched again at that quality. */
    private suspend fun resolveRemotely(
        playing: PlaybackState.Playing,
        request: PlaybackQualitySelectionRequest,
    ): PlaybackQualitySelectionOutcome {
        // Prepare and resolve are chained with flatMap, so a prepare error skips the resolve. The
        // resolve forces a refresh rather than reusing a cached address.
        val key = playing.selection.toEpisodeKey(machine.videoId)
        val quality = request.quality.toDomain()
        val sources = machine.resolvePlaySourceUseCase
        val resolved = sources.prepare(machine.domainCatalog, key, quality)
            .flatMap { sources.resolvePrepared(it, machine.domainCatalog, key, quality, forceRefresh = true) }
        return when (resolved) {
            is Either.Left -> outcomeOf(request, resolved.value, resolvedRemotely = true)
            is Either.Right -> {
                val source = resolved.value
                // The success outcome carries the freshly resolved option list, not the old one.
                val options = source.qualityOptions.map { it.toUiModel() }
                val index = source.selectedQualityIndex
                // When the resolved index is out of range of the new list, the label falls back to
                // the requested quality's label.
                PlaybackQualitySelectionOutcome.Success(
                    request = request,
                    newPlayable = source.currentPlayable,
                    newQualityIndex = index,
                    qualityLabel = options.getOrNull(index)?.quality?.label ?: request.quality.label,
                    qualityOptions = options,
                    resolvedRemotely = true,
                    charge = source.charge,
                )
            }
        }
    }

    /**
     * Checks run in order: VIP or membership first, then an unauthorized network error, then
     * whether the failure came from a remote resolve.
     */
    private fun outcomeOf(
        request: PlaybackQualitySelectionRequest,
        error: PlaybackError,
        resolvedRemotely: Boolean,
    ): PlaybackQualitySelectionOutcome = when {
        error is PlaybackError.Quality.VipRequired || error is PlaybackError.MembershipRequired ->
            PlaybackQualitySelectionOutcome.VipRequired(request, resolvedRemotely)
        error is PlaybackError.Generic && error.error == GenericError.Network.Unauthorized ->
            PlaybackQualitySelectionOutcome.LoginRequired(
                request,
                PlaybackLoginRetry.SelectQuality(request.quality, request.keepPreference),
            )
        // Only failures of a remote resolve become an empty playable, carrying the error's toast
        // and message handling.
        resolvedRemotely -> PlaybackQualitySelectionOutcome.EmptyPlayable(
            request = request,
            message = error.message,
            toast = error.qualitySwitchResolveFailureToast(),
            keepServerMessage = error.qualitySwitchKeepsServerMessage(),
        )
        else -> PlaybackQualitySelectionOutcome.Failure(request, error.message)
    }
}
