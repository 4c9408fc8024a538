package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.component.toSendConfig
import com.yy.myuko.shared.presentation.screen.episode.component.toSendDanmakuAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.findEpisodeIndex
import org.openani.mediamp.MediampPlayer

/** The danmaku render host of the episode [episodeName] / [episodeNum]. */
fun EpisodeViewModel.getDanmakuHostState(episodeName: String, episodeNum: Int): DanmakuRenderHost =
    danmakuHostPool.hostFor(EpisodeViewModel.episodeTag(episodeName, episodeNum))

/** The danmaku ads of the episode now shown: the ad playout starts over with them. */
fun EpisodeViewModel.onDanmakuAdEpisode(episode: DanmakuAdEpisode) {
    danmakuAdPlayout.reset(episode)
}

/** True while a cast device is connected. */
val EpisodeViewModel.isCastConnected: Boolean
    get() = castPlaybackSession.isConnected

/**
 * Sends [text] typed in [player]'s danmaku input with the send menu's choice (position, colour,
 * size, skin); the input then closes and playback resumes what the input paused.
 */
fun EpisodeViewModel.sendDanmaku(text: String, player: MediampPlayer, inputController: DanmakuInputPlaybackController) {
    dispatchAction(state.value.danmaku.toSendConfig().toSendDanmakuAction(text))
    inputController.hideInput()
}

/** A skin bought from the danmaku send panel: it becomes the skin the next danmaku is sent with. */
fun EpisodeViewModel.purchaseDanmakuSkin(option: DanmakuSkinOption) {
    dispatchAction(EpisodeAction.InternalSelectDanmakuSendSkin(option.id))
}

/** A cast device answered the search on this page: it counts for the cast entry hint. */
fun EpisodeViewModel.markCastDeviceDiscovered(): Boolean {
    logger.i { "event=cast_device_discovered videoId=${(state.value as? EpisodeState.Active)?.videoId}" }
    return true
}

/** True when the user chose, at cold start, to take the cast of [videoId] back and that resume still waits. */
fun EpisodeViewModel.isColdStartCastResumeArmedFor(videoId: String): Boolean =
    castPlaybackSession.isColdStartResumeArmedFor(videoId)

/** True while the TV plays [key]: the cast session records that episode's progress, not the phone. */
fun EpisodeViewModel.isEpisodeProgressRecordedByCast(key: EpisodeKey): Boolean {
    val playback = (castPlaybackSession.snapshot.value.state as? CastSessionState.Connected)?.playback ?: return false
    return playback.videoId == key.videoId && playback.episodeNum == key.episodeNum
}

/**
 * The progress of the episode the active player plays, to be reported at once (the page stops or
 * pauses); null when nothing plays yet or the position is unknown.
 */
fun EpisodeViewModel.immediateProgressReportOrNull(): EpisodeAction.ReportPlaybackProgress? {
    val active = state.value as? EpisodeState.Active ?: return null
    val playing = active.playback as? PlaybackState.Playing ?: return null
    val player = _activePlayer.value
    if (!isPlayerBoundToPlayback(player, playing)) return null
    val positionMs = player.getCurrentPositionMillis()
    val durationMs = player.mediaProperties.value?.durationMillis ?: 0L
    if (positionMs <= 0L || durationMs <= 0L) return null
    return EpisodeAction.ReportPlaybackProgress(
        episodeKey = playing.selection.toEpisodeKey(active.videoId),
        positionMs = positionMs,
        durationMs = durationMs,
        force = true,
    )
}

/**
 * The report sent when the page pauses (it may still be seen, e.g. in multi-window): written at
 * once, while the cloud flush waits for the page to stop.
 */
fun pagePausedProgressReportOrNull(report: EpisodeAction.ReportPlaybackProgress?): EpisodeAction.ReportPlaybackProgress? =
    report?.copy(cloudFlush = false)

/**
 * True when [action] reports the playback a resume snapped to a position the player has not
 * reached yet: the position reported would overwrite the one resumed from.
 */
fun EpisodeViewModel.isProgressReportHeldByResumeSnap(action: EpisodeAction.ReportPlaybackProgress): Boolean {
    val floor = resumeSnapFloor ?: return false
    val session = _activePlayerSession.value
    if (floor.episodeKey != action.episodeKey ||
        floor.episodeTag != session.episodeTag ||
        floor.playbackGeneration != session.playbackGeneration
    ) {
        return false
    }
    if (action.positionMs >= floor.targetMs) {
        resumeSnapFloor = null
        return false
    }
    return true
}

/** True once the route's load of [videoId] was dispatched or the page already shows that video. */
fun isEpisodeRouteLoaded(state: EpisodeState, videoId: String, dispatchedVideoId: String?): Boolean =
    dispatchedVideoId == videoId || (state as? EpisodeState.Active)?.videoId == videoId

/** The episodes of the selected line and the selection's place among them; null without a selection or catalog. */
private fun EpisodeState.selectedEpisodePlace(): Pair<List<EpisodeUiItem>, Int>? {
    val selection = selection ?: return null
    val episodes = currentCatalog?.getEpisodes(selection.playerCode) ?: return null
    return episodes to episodes.findEpisodeIndex(selection.episodeName, selection.episodeNum)
}

/** True when the selected line has an episode after the selected one. */
val EpisodeState.hasNextEpisodeInCatalog: Boolean
    get() = selectedEpisodePlace()?.let { (episodes, index) -> index >= 0 && index < episodes.lastIndex } == true

/** True when the selected line has an episode before the selected one. */
val EpisodeState.hasPreviousEpisodeInCatalog: Boolean
    get() = selectedEpisodePlace()?.let { (_, index) -> index > 0 } == true

/** True when the selected episode sits on a downloaded-only line but its file cannot be played. */
val EpisodeState.isSelectedEpisodeLocalUnplayable: Boolean
    get() {
        val selection = selection ?: return false
        if (currentCatalog?.getPlayer(selection.playerCode)?.isLocalOnly != true) return false
        val (episodes, index) = selectedEpisodePlace() ?: return false
        return episodes.getOrNull(index)?.isLocalPlayable != true
    }

/** True once the selected episode plays and its first frame is on screen. */
val EpisodeState.isPlaybackStarted: Boolean
    get() = ((this as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.firstFrameRendered == true

/** Bottom bar's next-episode button: the selected line has an episode after the selected one. */
val EpisodeState.showNextEpisode: Boolean
    get() = hasNextEpisodeInCatalog

/** Bottom bar's source button: the catalog offers more than one line to choose from. */
val EpisodeState.showPlaySource: Boolean
    get() = (currentCatalog?.availablePlayerCodes?.size ?: 0) > 1

/** Bottom bar's episode button: the selected line holds more than one episode. */
val EpisodeState.showSelectEpisode: Boolean
    get() = (selectedEpisodePlace()?.first?.size ?: 0) > 1

/** Bottom bar's quality button: the playing episode offers qualities to pick (a single one only with [EpisodeState.Active.showSingleQuality]). */
val EpisodeState.showResolution: Boolean
    get() {
        val active = this as? EpisodeState.Active ?: return false
        val options = (active.playback as? PlaybackState.Playing)?.qualityOptions ?: return false
        return options.size > 1 || (active.showSingleQuality && options.isNotEmpty())
    }
