package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.domain.cast.CastPlaybackReturn
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installCastOccupiedPlaybackGuard
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isIdleCurrentEpisodeTap
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isIdleOtherEpisodeTapBeforeGate
import com.yy.myuko.shared.presentation.screen.episode.statemachine.queuedEpisodeSelectTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * What a Playing entry does with the cast's return while an offscreen reclaim waits: take it now
 * so the reclaimed player resumes at the TV's position, leave it for the page's next on-screen
 * entry when it names another episode, or nothing.
 */
internal enum class OffscreenEarlyCastReturn { TakeForResumeAt, DeferToScreenActiveEntry, None }

/** Only a reclaim with no return taken yet looks at the early decision. */
internal fun offscreenEarlyCastReturn(
    pendingReturnTaken: Boolean,
    claimReclaimedHandback: Boolean,
    decisionEarly: CastLocalPlaybackResumeDecision?,
): OffscreenEarlyCastReturn {
    if (pendingReturnTaken || !claimReclaimedHandback) return OffscreenEarlyCastReturn.None
    return when (decisionEarly) {
        is CastLocalPlaybackResumeDecision.ResumeAt -> OffscreenEarlyCastReturn.TakeForResumeAt
        is CastLocalPlaybackResumeDecision.SelectEpisode -> OffscreenEarlyCastReturn.DeferToScreenActiveEntry
        CastLocalPlaybackResumeDecision.ResumeCurrent, null -> OffscreenEarlyCastReturn.None
    }
}

/**
 * How the phone takes over from [castReturn] while it plays [selection]: no return resumes what
 * plays, a return of another episode selects that episode, one of this episode resumes at the
 * TV's position, playing or paused as the TV was.
 */
internal fun decideCastLocalPlaybackResume(
    castReturn: CastPlaybackReturn?,
    selection: EpisodeSelection,
): CastLocalPlaybackResumeDecision = when {
    castReturn == null -> CastLocalPlaybackResumeDecision.ResumeCurrent
    castReturn.episodeNum != selection.episodeNum || castReturn.episodeName != selection.episodeName ->
        CastLocalPlaybackResumeDecision.SelectEpisode(castReturn.episodeName, castReturn.episodeNum)
    else -> CastLocalPlaybackResumeDecision.ResumeAt(castReturn.positionMillis, castReturn.resumePlaying)
}

/** While a TV is connected the phone does not resume on its own; only a hand-back from the TV does. */
internal fun holdsLocalResumeWhileCasting(castingNow: Boolean, decision: CastLocalPlaybackResumeDecision): Boolean =
    castingNow && decision !is CastLocalPlaybackResumeDecision.ResumeAt

/** True while a cast device is connected. */
internal fun EpisodeViewModel.isCastingNow(): Boolean = castPlaybackSession.isConnected

/**
 * Puts the TV's position on the active player and plays or pauses it as the TV did; a player of a
 * page that is not on screen stays paused.
 */
internal fun EpisodeViewModel.applyCastHandoffToPlayer(decision: CastLocalPlaybackResumeDecision.ResumeAt, site: String) {
    val session = _activePlayerSession.value
    session.player.seekTo(decision.positionMillis)
    if (!decision.play) {
        session.player.pause()
    } else if (!holdPlayerIfHidden(session.episodeTag, session.player, site, "cast handoff")) {
        resumeLoadedPlayer(session.player)
    }
    EpisodeViewModel.playbackLogger.i {
        "event=cast_handoff_applied tag=${session.episodeTag} site=$site pos=${decision.positionMillis} play=${decision.play}"
    }
}

/**
 * Reopens [playing]'s episode when its player was reclaimed off screen: at [positionMs], else where
 * the reclaim left it, paused when [resumePaused]. False when no reclaim of that episode waits.
 */
internal fun EpisodeViewModel.resumeOffscreenReclaimed(
    playing: PlaybackState.Playing,
    positionMs: Long?,
    resumePaused: Boolean,
): Boolean {
    val selection = playing.selection
    val tag = EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum)
    val reclaimedAtMs = offscreenReclaim.takeForReopen(selection.playerCode, tag) ?: return false
    dispatchAction(EpisodeAction.ResumeOffscreenReclaimed(selection, positionMs ?: reclaimedAtMs, resumePaused))
    return true
}

/**
 * A cast that ended hands playback back at once while the page is on screen, or when the user
 * ended it on this page; otherwise its return waits for the page to come on screen again.
 */
internal fun handsOffOnCastSessionEnd(isScreenActive: Boolean, exitOnPageInFlight: Boolean): Boolean =
    isScreenActive || exitOnPageInFlight

/** Takes the cast's return of this video from the session; it replaces a return taken earlier and not applied yet. */
internal fun EpisodeViewModel.takenCastReturn(snapshot: EpisodeState.Active): CastPlaybackReturn? =
    castPlaybackSession.consumePlaybackReturn(snapshot.videoId)?.also { pendingCastPlaybackReturn = null }

/**
 * Resumes on the phone where the TV left off: on the playing player when it plays the same
 * episode; otherwise the return waits for that episode's Playing entry ([offscreenResumeEffect]),
 * and the episode is selected.
 */
internal suspend fun EpisodeViewModel.handOffCastPlaybackToPhone(snapshot: EpisodeState.Active, castReturn: CastPlaybackReturn) {
    val decision = (snapshot.playback as? PlaybackState.Playing)?.let { decideCastLocalPlaybackResume(castReturn, it.selection) }
    withContext(Dispatchers.Main.immediate) {
        if (decision is CastLocalPlaybackResumeDecision.ResumeAt) {
            applyCastHandoffToPlayer(decision, "castSessionEnded")
        } else {
            pendingCastPlaybackReturn = castReturn
            dispatchAction(EpisodeAction.SelectEpisode(castReturn.episodeName, castReturn.episodeNum))
        }
    }
}

/** Ends the cast from this page; the session's end meanwhile counts as an exit made here. */
internal suspend fun EpisodeViewModel.exitCastOnPage() {
    castExitOnPageInFlight.update { it + 1 }
    try {
        castPlaybackSession.disconnect()
    } finally {
        castExitOnPageInFlight.update { it - 1 }
    }
}

/** Whether the page is on screen, each time it or the cast session's state changes while no cast device is connected. */
internal fun EpisodeViewModel.castHandBackMoments(): Flow<Boolean> =
    combine(
        castPlaybackSession.snapshot.map { it.state },
        state.map { it.isScreenActive },
    ) { session, onScreen -> session to onScreen }
        .distinctUntilChanged()
        .filter { (session, _) -> session !is CastSessionState.Connected }
        .map { (_, onScreen) -> onScreen }

/** Episode switches the playback machine does not take: a held one (the page reloads on it) and a tap kept for the first selection. */
internal fun isEpisodeSwitchHeldByCastGuard(active: EpisodeState.Active, action: EpisodeAction): Boolean =
    heldEpisodeSwitchTarget(active, action) != null ||
        (action is EpisodeAction.SelectEpisode && queuedEpisodeSelectTarget(active, action) != null)

/** Taps on an episode while nothing plays: the playback machine takes only the selection, the tap starts it through the play gates. */
internal fun isIdleEpisodeTapBeforeGate(active: EpisodeState.Active, action: EpisodeAction): Boolean =
    action is EpisodeAction.SelectEpisode &&
        (isIdleCurrentEpisodeTap(active, action) || isIdleOtherEpisodeTapBeforeGate(active, action))

/**
 * The cast's side of the Active page: the guard of episode taps and the way back to the cast
 * remote, the hand-back of a cast that ended, on each Playing entry the cold-start cast resume and
 * the take-over of the player, and the sleep timer's hold on the episode it stopped.
 */
internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installCastHandBack(model: EpisodeViewModel) {
    installCastOccupiedPlaybackGuard(
        castOccupancy = { active -> castOccupancyOf(model.castPlaybackSession.snapshot.value, active.videoId) },
        onReturnToCast = { model.navigateBackToCastRemote() },
        dispatchAction = model::dispatchAction,
        onReloadToSelectEpisode = { active ->
            EpisodeViewModel.playbackLogger.i { "event=reload_to_select_episode videoId=${active.videoId} loadEpoch=${active.loadEpoch}" }
        },
        onEpisodeSelectQueued = { active ->
            EpisodeViewModel.playbackLogger.i { "event=episode_select_queued videoId=${active.videoId} catalog=${active.playCatalog::class.simpleName}" }
        },
    )
    val castSessionEnded = CastSessionEndedHandler(model)
    collectWhileInStateEffect({ _ -> model.castHandBackMoments() }) { onScreen -> castSessionEnded(this, onScreen) }
    condition({ it.playback is PlaybackState.Playing }) {
        onEnterEffect { active ->
            val playing = active.playback as? PlaybackState.Playing ?: return@onEnterEffect
            model.coldStartResumeEffect(this)
            // While the ad-free prompt is open the player it held stays paused; the prompt's end resumes it.
            if (!model.incentivePromptHold.isPromptPending()) {
                model.offscreenResumeEffect(this, playing, EpisodeViewModel.episodeTag(playing.selection.episodeName, playing.selection.episodeNum))
            }
        }
    }
    collectWhileInStateEffect(model.sleepTimer.deadlineReached) {
        model.sleepTimerReturnHold.onDeadlineStop(model._activePlayerSession.value.episodeTag)
    }
    onActionEffect<EpisodeAction.PlaybackResumedByUser> { model.sleepTimerReturnHold.clear() }
}
