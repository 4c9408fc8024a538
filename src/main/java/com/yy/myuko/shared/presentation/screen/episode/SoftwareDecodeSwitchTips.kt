package com.yy.myuko.shared.presentation.screen.episode

import androidx.lifecycle.viewModelScope
import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitchAware
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** How the wait for the software-decode tip's moment ended; [show] tells whether the tip is shown. */
internal enum class SoftwareDecodeTipMoment(val show: Boolean, val logName: String) {
    /** The software decoder put a frame on an attached surface and plays. */
    RENDERED(true, "rendered"),

    /** The player plays; it gives no frame signal to wait for. */
    PLAYING(true, "playing"),

    /** The player failed before the switched playback got going. */
    ERROR(false, "error"),

    /** The player reached the end before the switched playback got going. */
    FINISHED(false, "finished"),
}

/** How the tip waited for the engine-switch cover (the old engine's last frame) to come off. */
internal enum class SoftwareDecodeTipCoverWait(val logName: String) {
    /** Not waited: no tip is shown, or the player has no switch cover. */
    NONE("none"),

    /** The cover was already off. */
    OFF("off"),

    /** The cover was up and came off. */
    LIFTED("lifted"),
}

/**
 * Waits until the playback switched to software decoding gets going: the player plays and, where it
 * says so, a frame is rendered on an attached surface. An error or the end of the media first
 * skips the tip. A shown moment reports the position playback resumed at to [onResumeAt].
 */
internal suspend fun awaitSoftwareDecodeTipMoment(
    rendered: StateFlow<Boolean>?,
    playbackState: StateFlow<MediampPlaybackState>,
    surfaceAttached: StateFlow<Boolean>?,
    onResumeAt: (Long) -> Unit,
    positionMs: StateFlow<Long>,
): SoftwareDecodeTipMoment {
    val moment = combine(rendered ?: flowOf(true), surfaceAttached ?: flowOf(true), playbackState) { frame, surface, state ->
        when {
            state == MediampPlaybackState.ERROR -> SoftwareDecodeTipMoment.ERROR
            state == MediampPlaybackState.FINISHED -> SoftwareDecodeTipMoment.FINISHED
            state == MediampPlaybackState.PLAYING && frame && surface ->
                if (rendered != null) SoftwareDecodeTipMoment.RENDERED else SoftwareDecodeTipMoment.PLAYING
            else -> null
        }
    }.filterNotNull().first()
    if (moment.show) onResumeAt(positionMs.value)
    return moment
}

/** Waits until [switchCoverShowing] is off, so the tip is not drawn over the old engine's last frame. */
internal suspend fun awaitSoftwareDecodeTipCoverOff(switchCoverShowing: StateFlow<Boolean>?): SoftwareDecodeTipCoverWait {
    if (switchCoverShowing == null) return SoftwareDecodeTipCoverWait.NONE
    if (!switchCoverShowing.value) return SoftwareDecodeTipCoverWait.OFF
    switchCoverShowing.first { showing -> !showing }
    return SoftwareDecodeTipCoverWait.LIFTED
}

/** Tells the user playback went on with software decoding; [overCapTips] adds that the quality is above what it decodes smoothly. */
internal fun showSoftwareDecodeSwitchTip(tips: PlayerTipController, overCapTips: Boolean) {
    tips.show(if (overCapTips) "已切换为软解播放，当前清晰度较高，播放可能不流畅" else "已切换为软解播放")
}

/** The tip key of [episodeTag]'s software-decode switch on [player]: the address of the media it plays, with the tag. */
internal fun softwareDecodeTipKey(player: MediampPlayer?, episodeTag: String): String =
    SoftwareDecodeSwitchTipDedupe.key(player?.mediaData?.value?.uri, episodeTag)

/** Shows each software-decode switch of the active player as a player tip once it plays on, once per source and episode. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun EpisodeViewModel.launchSoftwareDecodeSwitchTips() {
    viewModelScope.launch {
        _activePlayerSession.flatMapLatest { session ->
            val aware = session.player as? SoftwareDecodeSwitchAware ?: return@flatMapLatest emptyFlow()
            aware.softwareDecodeSwitches.map { sds ->
                collectSoftwareDecodeSwitchTip(sds, session, aware, softwareDecodeTipKey(session.player, session.episodeTag))
            }
        }.collect(SoftwareDecodeSwitchTipCollector(this@launchSoftwareDecodeSwitchTips))
    }
}
