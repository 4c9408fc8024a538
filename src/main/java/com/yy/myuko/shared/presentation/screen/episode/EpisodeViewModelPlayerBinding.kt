package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.features.AspectRatioMode
import org.openani.mediamp.features.PlaybackSpeed
import org.openani.mediamp.features.VideoAspectRatio
import org.openani.mediamp.source.UriMediaData

/** What the page's bind host holds mounted: the players it shows before they are bound, and the mount's generation. */
data class BindHostMountState(val players: List<MediampPlayer>, val generation: Long)

/**
 * Mounts of a player in the page's bind host ahead of its bind, so its surface is there when the
 * source opens. [begin] publishes the player under a new generation, the host reports the mount
 * through [onMounted], and [end] takes the player down again.
 */
internal class BindHostMount {
    private val _state = MutableStateFlow(BindHostMountState(emptyList(), 0L))
    val state: StateFlow<BindHostMountState> = _state.asStateFlow()

    /** The latest generation the host reported mounted. */
    private val mounted = MutableStateFlow(0L)

    /** Mounts [player] and returns the mount's generation (never 0). */
    @Synchronized
    fun begin(player: MediampPlayer): Long {
        val generation = _state.value.generation + 1
        _state.value = BindHostMountState(listOf(player), generation)
        return generation
    }

    /** Waits at most [timeoutMs] for the host to report [generation] mounted; false when it did not. */
    suspend fun awaitMounted(generation: Long, timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { mounted.first { it >= generation } } != null

    @Synchronized
    fun onMounted(generation: Long) {
        if (generation > mounted.value) mounted.value = generation
    }

    /** Takes down the mount of [generation]; 0, or a mount a later one replaced, changes nothing. */
    @Synchronized
    fun end(generation: Long) {
        if (generation == 0L || _state.value.generation != generation) return
        _state.value = _state.value.copy(players = emptyList())
    }
}

/** The page's bind host mounts, for the screen. */
val EpisodeViewModel.bindHostMountState: StateFlow<BindHostMountState>
    get() = bindHostMount.state

/** The bind host reports that it mounted the players of [generation]. */
fun EpisodeViewModel.onBindHostMounted(generation: Long) = bindHostMount.onMounted(generation)

/** How a pooled player that was preloaded for the episode switched to is taken over. */
internal enum class PreloadedPlayerReuse { Resume, ReplayFromStart, Rebind }

/** The last stretch of an episode in which a preloaded player counts as played to the end. */
internal const val PRELOADED_TAIL_GAP_MS = 2_000L

/**
 * A player in error or whose engine stopped, or one holding no media any more, is bound again; one that
 * finished or stands in the tail gap plays again from the start; any other is resumed where it is.
 */
internal fun preloadedPlayerReuse(
    playbackState: MediampPlaybackState,
    engineStopped: Boolean,
    positionMs: Long,
    durationMs: Long,
): PreloadedPlayerReuse = when {
    playbackState == MediampPlaybackState.ERROR || engineStopped -> PreloadedPlayerReuse.Rebind
    playbackState == MediampPlaybackState.READY -> PreloadedPlayerReuse.Rebind
    playbackState == MediampPlaybackState.FINISHED -> PreloadedPlayerReuse.ReplayFromStart
    durationMs > 0L && positionMs >= durationMs - PRELOADED_TAIL_GAP_MS -> PreloadedPlayerReuse.ReplayFromStart
    else -> PreloadedPlayerReuse.Resume
}

/**
 * True when a newer switch overtook the one to [tag]: another switch is heading elsewhere, or the
 * active session moved on from [activeBefore] to an episode other than [tag].
 */
internal fun isEpisodeSwitchSuperseded(switchingTo: String?, tag: String, activeNow: String, activeBefore: String): Boolean =
    (switchingTo != null && switchingTo != tag) || (activeNow != activeBefore && activeNow != tag)

/**
 * The bind host pre-mounts the switched-to player only when the switch changes episode outside the
 * full-screen pager (whose pages host their own players) and the preload built a player for it.
 */
internal fun shouldPreMountBindHost(activeBefore: String, tag: String, narrowFull: Boolean, addressOnlyPreload: Boolean): Boolean =
    activeBefore != tag && !narrowFull && !addressOnlyPreload

/**
 * Opens [playable] on [player] for [tag]: remote and cloud VOD sources by URL (cloud VOD through the
 * player's gateway when it has one), downloads through the player's local path. Returns false when
 * the source did not open; the failure is kept for [recordPendingBindError].
 */
internal suspend fun EpisodeViewModel.bindActivePlayable(tag: String, player: MediampPlayer, playable: Playable): Boolean {
    pendingBindErrors.remove(player)
    bindingPlayer = player
    return try {
        when (playable) {
            is Playable.Remote -> player.setMediaData(UriMediaData(playable.url, playable.headers))
            is Playable.CloudVod -> (player as? MyukoGarlenexMediampPlayer)?.playCloudVod(playable)
                ?: player.setMediaData(UriMediaData(playable.fallbackUrl, playable.fallbackHeaders))
            is Playable.Local -> bindLocal(player, File(playable.fsPath.toString()), playable.mediaCrypto != null) {
                (player as MyukoGarlenexMediampPlayer).playLocal(it, playable.mediaCrypto, false)
            }
            is Playable.LocalHls -> bindLocal(player, File(playable.playlistPath.toString()), playable.mediaCrypto != null) {
                (player as MyukoGarlenexMediampPlayer).playLocal(it, playable.mediaCrypto, true)
            }
        }
        EpisodeViewModel.playbackLogger.i { "event=bind_playable tag=$tag kind=${playable::class.simpleName}" }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        EpisodeViewModel.playbackLogger.w(e) { "event=bind_playable_failed tag=$tag kind=${playable::class.simpleName}" }
        pendingBindErrors[player] = e.message ?: e::class.simpleName.orEmpty()
        false
    } finally {
        bindingPlayer = null
    }
}

/** A download plays through the player's own local path; a plain one opens by file URI on any other player. */
private suspend fun bindLocal(player: MediampPlayer, file: File, encrypted: Boolean, playLocal: suspend (File) -> Unit) {
    if (player is MyukoGarlenexMediampPlayer || encrypted) {
        playLocal(file)
    } else {
        player.setMediaData(UriMediaData(file.toURI().toString()))
    }
}

/** After a bind from [site]: a player bound while the page is hidden is held paused. */
internal fun EpisodeViewModel.settlePlayerAfterBind(tag: String, player: MediampPlayer, site: String, bound: Boolean) {
    if (!bound) {
        EpisodeViewModel.playbackLogger.w { "event=bind_unsettled tag=$tag site=$site" }
        return
    }
    holdPlayerIfHidden(tag, player, site, "after bind")
}

/**
 * Reports the failure [bindActivePlayable] kept for [player] once it is the active one of
 * [generation], so the error is not dropped as one of a stale player.
 */
internal fun EpisodeViewModel.recordPendingBindError(tag: String, player: MediampPlayer, generation: Long) {
    val message = pendingBindErrors.remove(player) ?: return
    if (_activePlayerSession.value.playbackGeneration != generation || _activePlayerSession.value.player !== player) return
    EpisodeViewModel.playbackLogger.w { "event=bind_error_replayed tag=$tag generation=$generation" }
    dispatchAction(EpisodeAction.ReportPlaybackError(message = message, resumePositionMs = resumePositionMs(player)))
}

/** Stops a pooled player before it is bound again. */
internal fun stopPooledPlayerForRebind(player: MediampPlayer) {
    player.stopPlayback()
}

/**
 * Pauses [player] while the page is not on screen (app in the background or the page covered);
 * true when it was held. A hold in the background is let go once the app is back ([changeAppForeground]).
 */
internal fun EpisodeViewModel.holdPlayerIfHidden(tag: String, player: MediampPlayer, site: String, phase: String): Boolean {
    val hidden = decidePlaybackStartNow(tag, state.value.isScreenActive, false) != PlaybackStartDecision.Start
    if (!hidden) return false
    player.pause()
    EpisodeViewModel.playbackLogger.i { "event=player_held_hidden tag=$tag site=$site phase=$phase foreground=$isAppForeground" }
    return true
}

/** The app went to the background or came back: back in front, the active player held in the background plays again. */
internal fun EpisodeViewModel.changeAppForeground(foreground: Boolean) {
    markAppForegroundNow(foreground)
    val heldTag = foregroundPlaybackHold.onAppForegroundChanged(foreground) ?: return
    val session = _activePlayerSession.value
    if (session.episodeTag != heldTag) {
        foregroundPlaybackHold.discard(heldTag)
    } else if (foregroundPlaybackHold.confirmReleased(heldTag)) {
        EpisodeViewModel.playbackLogger.i { "event=player_released_foreground tag=$heldTag" }
        resumeLoadedPlayer(session.player)
    }
}

/** Resumes a player that already holds its source. */
internal fun resumeLoadedPlayer(player: MediampPlayer) {
    player.resume()
}

/** Applies the playing state's speed and aspect ratio to [player]. */
internal fun EpisodeViewModel.applyPlayerSettingsFromState(player: MediampPlayer) {
    val playback = (state.value as? EpisodeState.Active)?.playback ?: return
    val (speed, mode) = when (playback) {
        is PlaybackState.Playing -> playback.playbackSpeed to playback.aspectRatioMode
        is PlaybackState.Preparing -> playback.playbackSpeed to playback.aspectRatioMode
        else -> return
    }
    applyPlayerSettings(player, speed, mode)
}

/** Applies [speed] and aspect ratio [mode] to [player] where they differ from what it has. */
internal fun applyPlayerSettings(player: MediampPlayer, speed: Float, mode: AspectRatioMode) {
    player.features[PlaybackSpeed]?.takeIf { it.value != speed }?.set(speed)
    player.features[VideoAspectRatio]?.takeIf { it.mode.value != mode }?.setMode(mode)
}

/**
 * Keeps the preloads of the window around [tag] (the neighbours [preloadRetainOffsets] names on the
 * current line) and drops the others: their cached sources and what their players loaded.
 */
internal fun EpisodeViewModel.retainPreloadWindow(tag: String) {
    val active = state.value as? EpisodeState.Active ?: return
    val selection = active.selection
    val episodes = selection?.let { active.currentCatalog?.getEpisodes(it.playerCode) }.orEmpty()
    val index = episodes.indexOfFirst { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) == tag }
    val quality = (active.playback as? PlaybackState.Playing)?.selectedQuality?.quality?.code
    val windowTags = if (index < 0) {
        emptyList()
    } else {
        preloadRetainOffsets(active.screenMode, quality, PRELOAD_WINDOW_SIZE, extended = false).mapNotNull { offset ->
            episodes.getOrNull(index + offset)?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) }
        }
    }
    val keep = preloadRetainKeys(windowTags, tag, switchingToTag.value)
    synchronized(cacheLock) { preloadCache.keys.retainAll(keep) }
    val stopped = playerPool.stopAllExcept(keep + PLACEHOLDER_PLAYER_TAG)
    if (stopped.isNotEmpty()) {
        EpisodeViewModel.PreloadSwitchLogger.d { "PreloadSwitch retain $tag keep=$keep stopped=$stopped" }
    }
}

/** Neighbours the preload window keeps after the playing episode. */
internal const val PRELOAD_WINDOW_SIZE = 1

/** The pool tag of the placeholder player bound before any episode plays. */
private const val PLACEHOLDER_PLAYER_TAG = ""

/**
 * Plays [playable] for [episodeName]/[episodeNum] on the episode's pooled player: binds it, makes it
 * the active player and returns the new playback generation.
 */
internal suspend fun EpisodeViewModel.handlePlay(episodeName: String, episodeNum: Int, playable: Playable): Long {
    val tag = EpisodeViewModel.episodeTag(episodeName, episodeNum)
    val player = playerPool.acquire(tag)
    EpisodeViewModel.SwitchRaceLogger.d { "handlePlay ENTER tag=$tag active=${_activePlayerSession.value.episodeTag}" }
    val bound = bindActivePlayable(tag, player, playable)
    playerPool.setLoadedPlayable(tag, playable)
    settlePlayerAfterBind(tag, player, "handlePlay", bound)
    val generation = setActivePlayerSession(tag, player, playbackReset = true)
    recordPendingBindError(tag, player, generation)
    playerPool.pauseAllExcept(tag)
    applyPlayerSettingsFromState(player)
    orchestrator.setActive(EpisodeTag(tag), playable)
    retainPreloadWindow(tag)
    return generation
}

/** How long a seek waits for the player to land before it counts as timed out. */
internal val SEEK_CONFIRM_TIMEOUT = 5.seconds

/** Each extension a seek gets while its data still flows, and the most it waits in all. */
internal val SEEK_CONFIRM_GRACE = 3.seconds
internal val SEEK_CONFIRM_MAX_WAIT = 15.seconds

/** Data still arrives for the seek: bytes flow and the last one came within the last second. */
internal fun isSeekTransferProgressing(snapshot: PlaybackNetworkSnapshot?): Boolean =
    snapshot != null && (snapshot.throughputBps ?: 0L) > 0L && (snapshot.noDataDurationMs ?: Long.MAX_VALUE) < 1_000L

/**
 * Runs [seek] on the active player and waits for it to land: the player reports a new position
 * (Confirmed) or fails (Failed). A wait that runs out is extended while [transferProgressMonitor]
 * sees data arrive and [progressGraceGuard] still holds; otherwise [onTimeout] runs and the seek
 * counts as Superseded.
 */
internal suspend fun EpisodeViewModel.awaitSeekConfirmationWithTimeout(
    onTimeout: () -> Unit,
    progressGraceGuard: (suspend () -> Boolean)?,
    transferProgressMonitor: (() -> Boolean)?,
    onProgressExtended: (Duration) -> Unit,
    seek: () -> Unit,
): SeekConfirmationResult = coroutineScope {
    val player = _activePlayer.value
    val landed = async(start = CoroutineStart.UNDISPATCHED) {
        merge(
            player.currentPositionMillis.drop(1).map { SeekConfirmationResult.Confirmed },
            player.playbackState.filter { it == MediampPlaybackState.ERROR }.map { SeekConfirmationResult.Failed },
        ).first()
    }
    seek()
    var waited = Duration.ZERO
    var window = SEEK_CONFIRM_TIMEOUT
    try {
        while (true) {
            withTimeoutOrNull(window) { landed.await() }?.let { return@coroutineScope it }
            waited += window
            val extend = waited < SEEK_CONFIRM_MAX_WAIT &&
                transferProgressMonitor?.invoke() == true &&
                progressGraceGuard?.invoke() == true
            if (!extend) break
            onProgressExtended(waited)
            window = SEEK_CONFIRM_GRACE
        }
        onTimeout()
        SeekConfirmationResult.Superseded
    } finally {
        landed.cancel()
    }
}

/** The continue-watching seek of [request], on the player of its episode while that episode is still the one playing. */
internal suspend fun EpisodeViewModel.seekForContinueWatching(request: ContinueWatchingSeekRequest): SeekConfirmationResult {
    val videoId = (state.value as? EpisodeState.Active)?.videoId ?: return SeekConfirmationResult.Superseded
    return seekToForPlaybackRequest(
        selection = request.selection,
        playable = request.playable,
        videoId = videoId,
        positionMillis = request.targetPositionMs,
        isCurrentRequest = { current -> (current as? EpisodeState.Active)?.videoId == videoId && current.selection == request.selection },
        accurateSeek = true,
    )
}

/** The seek [request] coordinates for the playing episode; Superseded when another episode plays by now. */
internal suspend fun EpisodeViewModel.seekForCoordinatedRequest(request: CoordinatedPlaybackSeekRequest): SeekConfirmationResult {
    val active = state.value as? EpisodeState.Active ?: return SeekConfirmationResult.Superseded
    val playing = active.playback as? PlaybackState.Playing ?: return SeekConfirmationResult.Superseded
    if (playing.selection != request.selection) return SeekConfirmationResult.Superseded
    return seekToForPlaybackRequest(
        selection = request.selection,
        playable = playing.currentPlayable,
        videoId = active.videoId,
        positionMillis = request.positionMs,
        isCurrentRequest = { current -> (current as? EpisodeState.Active)?.videoId == active.videoId && current.selection == request.selection },
        accurateSeek = true,
        origin = request.origin,
    )
}
