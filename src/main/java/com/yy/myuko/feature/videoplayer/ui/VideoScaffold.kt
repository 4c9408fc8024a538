package com.yy.myuko.feature.videoplayer.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.openani.mediamp.MediampPlayer

/** The speeds the speed menus offer, slowest first. */
val canonicalPlaybackSpeedTiers: List<Float> = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

/** Bottom of the player's top bar in root coordinates, in px; 0 while no top bar is laid out. */
val LocalPlayerTopBarBottomInRoot = compositionLocalOf { 0f }

/** The source video's size (width to height) as the player reports it; null when it reports none. */
fun MediampPlayer.sourceVideoSizeFlow(): Flow<Pair<Int, Int>>? =
    (this as? VideoSizeSource)?.videoSize?.map { it.width to it.height }

/** A player that reports the size of the video it decodes. */
interface VideoSizeSource {
    val videoSize: Flow<IntSize>
}

/**
 * Keeps the controller shown while someone asks for it: [request] pins the controller visible,
 * [release] lets it hide again once no request is left.
 */
class AlwaysOnRequester internal constructor(
    private val controllerState: PlayerControllerState,
    val debugName: String,
) {
    private var requested = false

    fun request() {
        if (requested) return
        requested = true
        controllerState.alwaysOnRequesters += this
        controllerState.setFullVisible(true)
    }

    fun release() {
        requested = false
        controllerState.alwaysOnRequesters -= this
    }
}

@Composable
fun rememberAlwaysOnRequester(controllerState: PlayerControllerState, debugName: String): AlwaysOnRequester {
    val requester = remember(controllerState, debugName) { AlwaysOnRequester(controllerState, debugName) }
    DisposableEffect(requester) { onDispose { requester.release() } }
    return requester
}

/** A frame the player last showed, kept to cover the surface while a new one is made. */
class RenderedFrame(
    val bitmap: Bitmap,
    val mediaKey: String?,
    val positionMs: Long,
)

/** The last frame each player showed, and the frame handed on from a stopped player to its successor. */
object LastRenderedFrameCache {
    private val frames = java.util.WeakHashMap<MediampPlayer, RenderedFrame>()

    @Volatile
    private var handoff: Handoff? = null

    private class Handoff(
        val player: MediampPlayer,
        val mediaKey: String?,
        val positionMs: Long,
        val atUptimeMs: Long,
        val isStopped: (MediampPlayer) -> Boolean,
    )

    @Synchronized
    fun put(player: MediampPlayer, frame: RenderedFrame) {
        frames[player] = frame
    }

    /** The cached frame of [player] when it shows the same media ([mediaKey]); it leaves the cache. */
    @Synchronized
    fun takeSame(player: MediampPlayer, mediaKey: String?): RenderedFrame? {
        val frame = frames[player] ?: return null
        if (mediaKey == null || frame.mediaKey != mediaKey) return null
        frames.remove(player)
        return frame
    }

    @Synchronized
    fun peek(player: MediampPlayer): RenderedFrame? = frames[player]

    /** [player] starts [mediaKey] at [positionMs]; its cover may be carried while [isStopped] holds. */
    fun announceHandoff(
        player: MediampPlayer,
        mediaKey: String?,
        positionMs: Long,
        atUptimeMs: Long,
        isStopped: (MediampPlayer) -> Boolean,
    ) {
        handoff = Handoff(player, mediaKey, positionMs, atUptimeMs, isStopped)
    }

    internal fun carriedFor(player: MediampPlayer): RenderedFrame? {
        val h = handoff ?: return null
        if (h.player !== player || h.isStopped(player)) return null
        return peek(player)?.takeIf { it.mediaKey == h.mediaKey }
    }
}

/** The cached frame drawn under a player's surface until its first new frame. */
object CarriedFrameCover {
    fun isCovering(player: MediampPlayer): Boolean = LastRenderedFrameCache.carriedFor(player) != null
}

private fun DrawScope.drawFrame(frame: RenderedFrame) {
    val image = frame.bitmap.asImageBitmap()
    drawImage(
        image,
        dstSize = androidx.compose.ui.unit.IntSize(size.width.toInt(), size.height.toInt()),
    )
}

/** Draws the carried frame of [player] behind the content while it covers. */
fun Modifier.drawCarriedFrame(player: MediampPlayer): Modifier = drawBehind {
    LastRenderedFrameCache.carriedFor(player)?.let { drawFrame(it) }
}

/** Draws the last frame of [player] behind the content when returning to a page ([tag] names the caller). */
fun Modifier.drawPopReturnFrame(player: MediampPlayer, tag: String = "host"): Modifier = drawBehind {
    LastRenderedFrameCache.peek(player)?.let { drawFrame(it) }
}

/** The video surface of [player]; the engine renders into it (black until a frame arrives). */
@Composable
fun VideoPlayer(player: MediampPlayer, modifier: Modifier = Modifier, keepScreenOn: Boolean = true) {
    Box(modifier.background(Color.Black).drawCarriedFrame(player))
}

/**
 * The player's layers, bottom up: video, danmaku, gestures, floating messages, the controller
 * (top bar, right-hand buttons, bottom-left lock, bottom bar, detached slider), the side sheet,
 * the center overlay and the tips. The controller parts follow [controllerState]'s visibility.
 */
@Composable
fun VideoScaffold(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    contentWindowInsets: WindowInsets = WindowInsets(0.dp),
    maintainAspectRatio: Boolean = false,
    controllerState: PlayerControllerState,
    gestureLocked: Boolean = false,
    topBar: @Composable BoxScope.() -> Unit = {},
    video: @Composable BoxScope.() -> Unit = {},
    danmakuHost: @Composable BoxScope.() -> Unit = {},
    gestureHost: @Composable BoxScope.() -> Unit = {},
    floatingMessage: @Composable BoxScope.() -> Unit = {},
    rhsButtons: @Composable BoxScope.() -> Unit = {},
    gestureLock: @Composable BoxScope.() -> Unit = {},
    bottomBar: @Composable BoxScope.() -> Unit = {},
    detachedProgressSlider: @Composable BoxScope.() -> Unit = {},
    floatingBottomEnd: @Composable BoxScope.() -> Unit = {},
    rhsSheet: @Composable BoxScope.() -> Unit = {},
    leftBottomTips: (@Composable BoxScope.() -> Unit)? = null,
    centerOverlay: @Composable BoxScope.() -> Unit = {},
    tips: @Composable BoxScope.(topBarBottom: () -> Dp) -> Unit = {},
) {
    val visibility = controllerState.visibility
    var topBarBottomInRoot by remember { mutableFloatStateOf(0f) }
    CompositionLocalProvider(LocalPlayerTopBarBottomInRoot provides topBarBottomInRoot) { Box(modifier.background(Color.Black)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { video() }
        Box(Modifier.fillMaxSize()) { danmakuHost() }
        Box(Modifier.fillMaxSize()) { gestureHost() }
        Box(Modifier.fillMaxSize().windowInsetsPadding(contentWindowInsets)) {
            floatingMessage()
            if (visibility.topBar && !gestureLocked) {
                // The bar's bottom keeps danmaku and the danmaku menu below it while it shows.
                Box(Modifier.fillMaxWidth().align(Alignment.TopCenter).onGloballyPositioned { topBarBottomInRoot = it.boundsInRoot().bottom }) {
                    topBar()
                    DisposableEffect(Unit) { onDispose { topBarBottomInRoot = 0f } }
                }
            }
            if (visibility.bottomBar && !gestureLocked) {
                Box(Modifier.align(Alignment.CenterEnd)) { rhsButtons() }
                Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter)) { bottomBar() }
            }
            if (visibility.gestureLock) {
                Box(Modifier.align(Alignment.CenterStart)) { gestureLock() }
            }
            if (visibility.detachedSlider) {
                Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter)) { detachedProgressSlider() }
            }
            Box(Modifier.align(Alignment.BottomEnd)) { floatingBottomEnd() }
            leftBottomTips?.let { Box(Modifier.align(Alignment.BottomStart)) { it() } }
        }
        Box(Modifier.fillMaxSize()) { rhsSheet() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { centerOverlay() }
        Box(Modifier.fillMaxSize()) { tips { 0.dp } }
    } }
}
