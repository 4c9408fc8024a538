package com.yy.myuko.shared.presentation.screen.episode

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.yy.myuko.core.system.window.PlatformWindow
import com.yy.myuko.core.ui.foundation.layout.isInMultiWindow
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.presentation.navigation.recordEpisodeNowPlaying
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Dispatches the route's load in the first composition for [videoId], unless [isLoaded] says the
 * view model already loads it (a view model that survived recreation, or a load already sent).
 */
@Composable
fun DispatchEpisodeLoadOnFirstComposition(
    videoId: String,
    isLoaded: (String) -> Boolean,
    dispatchLoad: (String) -> Unit,
) {
    remember(videoId) {
        if (!isLoaded(videoId)) dispatchLoad(videoId)
        videoId
    }
}

/**
 * Records in the page's back stack entry which video and episode it plays, so a later entry can
 * tell whether the same episode is already on top.
 */
@Composable
fun RecordEpisodeNowPlayingEffect(vm: EpisodeViewModel) {
    val owner = LocalViewModelStoreOwner.current
    LaunchedEffect(vm, owner) {
        vm.state
            .map { state -> (state as? EpisodeState.Active)?.let { it.videoId to state.displayEpisodeNum } }
            .distinctUntilChanged()
            .collect { playing ->
                if (playing != null) recordEpisodeNowPlaying(owner, playing.first, playing.second)
            }
    }
}

/** The page shows playing only for a real player that plays or stalls while playing. */
fun episodeShowsPlaying(isPlaceholderPlayer: Boolean, playingOrStalled: Boolean): Boolean =
    !isPlaceholderPlayer && playingOrStalled

/** The window's own picture-in-picture state when it is known, else the page state's. */
fun resolveLayoutInPictureInPicture(stateInPictureInPicture: Boolean, windowInPictureInPicture: Boolean?): Boolean =
    windowInPictureInPicture ?: stateInPictureInPicture

/**
 * Whether a fullscreen request on a narrow viewport turns landscape: only when landscape is asked
 * for and the window may be rotated, which multi-window does not allow. The view model's screen
 * mode effects then apply the orientation.
 */
fun Context.requestFullscreenOrientation(landscape: Boolean): Boolean =
    landscape && !isInMultiWindow()

/** Leaves fullscreen first, then runs [navigate]. */
suspend fun runOutsideEpisodeNavigation(
    context: Context,
    window: PlatformWindow,
    navigate: () -> Unit,
) {
    window.exitFullscreen(context)
    navigate()
}

/** The cast device that occupies this page's video, read from the snapshot; null while Idle. */
fun effectiveCastOccupancyOf(snapshot: CastSessionSnapshot, state: EpisodeState): CastOccupancy? =
    (state as? EpisodeState.Active)?.let { castOccupancyOf(snapshot, it.videoId) }

internal fun readPendingReapply(state: MutableState<Boolean>): Boolean = state.value

internal fun writePendingReapply(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setFullscreenPromptFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setFullscreenPromptText(state: MutableState<String?>, value: String?) {
    state.value = value
}
