/*
 * Hosts the episode screen's video surfaces at screen level. EpisodeVideoHost mounts each hosted
 * player's surface in a full-size Layout. It places that surface at the bounds that EpisodeVideo
 * slots report through a composition local, so a surface moves between slots rather than being
 * composed again. The placement returned by the surfaces holder is the shared state: slots write
 * the target, owner, shape and modifiers into it during layout, and the host's effects, Layout and
 * draw passes read them. The slotted controls are recorded into two graphics layers, so previous
 * and current controls can crossfade around the moving video bounds while pointer input is
 * consumed. The remaining functions are helpers for platform gating, backdrops, corner masks and
 * frozen-surface geometry.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.EnterExitState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import com.yy.myuko.feature.videoplayer.data.PlaybackScreenTransition
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.VideoContainerTraits
import com.yy.myuko.feature.videoplayer.player.render.VideoLayerTransform
import com.yy.myuko.feature.videoplayer.player.render.VideoLayerTransformDeclarer
import com.yy.myuko.feature.videoplayer.player.render.videoLayerTransformFor
import com.yy.myuko.feature.videoplayer.ui.drawCarriedFrame
import com.yy.myuko.feature.videoplayer.ui.drawPopReturnFrame
import com.yy.myuko.feature.videoplayer.ui.VideoPlayer
import com.yy.myuko.shared.domain.playback.SurfaceFreezeConfigRepository
import com.yy.myuko.shared.presentation.navigation.isEpisodePushVisuallySettled
import com.yy.myuko.shared.presentation.screen.episode.currentNavEntryIdOrNull
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.widget.platformAndroidSdkInt

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.mp.KoinPlatform
import org.openani.mediamp.MediampPlayer

/**
 * Null outside a host, which sends EpisodeVideo down its inline path and makes the background
 * colour black. Because it is a static local, providing a different value recomposes the whole
 * provided subtree instead of tracking individual readers.
 */
private val LocalEpisodeVideoPlacement = staticCompositionLocalOf<EpisodeVideoPlacement?> { null }

/**
 * Fallback when no host provides a value: narrow normal, not in picture-in-picture, with
 * requestedScreenMode left to its default.
 */
private val LocalEpisodeVideoPresentation = staticCompositionLocalOf {
    EpisodeVideoPresentation(ScreenMode.NarrowNormal, false)
}

/** Whether an episode handover is still waiting for the outgoing player to be released. */
@Composable
fun rememberEpisodeHandoverPending(): Boolean =
    LocalEpisodeVideoPlacement.current?.outgoing != null

/**
 * Hosts the video surfaces of the episode screen. [EpisodeVideo] slots inside [content]
 * only report their position; the host draws the hosted players' surfaces and moves them
 * between those positions.
 */
@Composable
fun EpisodeVideoHost(
    player: MediampPlayer,
    screenMode: ScreenMode = ScreenMode.NarrowNormal,
    requestedScreenMode: ScreenMode = screenMode,
    isInPictureInPictureMode: Boolean = false,
    extraPlayers: List<MediampPlayer> = emptyList(),
    backdropVisible: () -> Boolean = { true },
    containerTransforming: () -> Boolean = { false },
    surfaceFreezeEnabled: () -> Boolean = { true },
    sharedMoveAnimated: Boolean = episodeSharedMoveAnimated(platformAndroidSdkInt()),
    surface: @Composable (MediampPlayer, Modifier) -> Unit = { hostedPlayer, surfaceModifier ->
        VideoPlayer(hostedPlayer, surfaceModifier, false)
    },
    content: @Composable () -> Unit,
) {
    // Remembered once for the host's lifetime. update runs on every recomposition with the current
    // player, the extra players, and whether the screen is narrow full both as shown and as
    // requested and outside picture-in-picture. The placement it returns keys the transition,
    // layers, freeze and memos below, so a new placement starts all of them afresh.
    val surfaces = remember { EpisodeVideoSurfaces() }
    val placement = surfaces.update(
        player,
        extraPlayers,
        screenMode == ScreenMode.NarrowFull &&
            requestedScreenMode == ScreenMode.NarrowFull &&
            !isInPictureInPictureMode,
    )
    val mounted = surfaces.mounted
    // Keyed on placement, so a new placement gets a transition with no animation in progress.
    val transition = remember(placement) { EpisodeVideoTransition(sharedMoveAnimated) }
    // Both layers survive a new placement; EpisodeControlLayers swaps which of the two plays
    // current and which plays previous.
    val currentLayer = rememberGraphicsLayer()
    val previousLayer = rememberGraphicsLayer()
    val layers = remember(placement) { EpisodeControlLayers(currentLayer, previousLayer) }
    val freeze = remember(placement) { EpisodeSurfaceFreeze() }
    // Built on every recomposition. The LaunchedEffect and pointerInput keys, and the draw pass
    // comparisons, use equals on it. Whenever it compares unequal to the last value, those effects
    // restart and the layer bookkeeping resets.
    val presentation = EpisodeVideoPresentation(screenMode, isInPictureInPictureMode, requestedScreenMode)

    // The memo keeps the last label across compositions without being state, so writing it causes
    // no recomposition.
    val diagModeMemo = remember { SurfaceDiagModeMemo() }
    // SideEffect runs after each successful composition, so the mode_change entry is logged once
    // per change of label, with the previous label in the message.
    SideEffect {
        val label = diagLabel(presentation)
        if (diagModeMemo.last != label) {
            val previous = diagModeMemo.last
            diagModeMemo.last = label
            SurfaceDiag.screenMode = label
            SurfaceDiag.log("mode_change", null, player, "from=$previous")
        }
    }

    // Holds the player's screen transition while the video settles into a new presentation.
    val screenTransitionMemo = remember(placement) { ScreenTransitionMemo() }
    // Restarts when placement or presentation changes. The first run after a new placement only
    // records the presentation. A later run with a different presentation holds the player's
    // screen transition until placement.target is non-null, for at most 5000 ms. A restart cancels
    // the previous run, and its finally block ends that hold, so begin and end stay paired.
    LaunchedEffect(placement, presentation) {
        val last = screenTransitionMemo.last
        screenTransitionMemo.last = presentation
        // A null last means the first run for this placement; an equal presentation means nothing
        // changed.
        if (last == null || last == presentation) return@LaunchedEffect
        val activePlayer = placement.player
        // Players without the PlaybackScreenTransition feature are not held.
        val screenTransition = activePlayer.features[PlaybackScreenTransition] ?: return@LaunchedEffect
        screenTransition.beginScreenTransition()
        SurfaceDiag.log("screen_transition_hold", null, activePlayer, "to=" + diagLabel(presentation))
        try {
            // settled is null on timeout; in either case the transition ends in finally.
            val settled = withTimeoutOrNull(5000L) {
                snapshotFlow { placement.target }.first { it != null }
            }
            SurfaceDiag.log("screen_transition_release", null, activePlayer, "settled=${settled != null}")
        } finally {
            screenTransition.endScreenTransition()
        }
    }

    // Keeps the outgoing player's surface until the new player is ready, at most 1.5 s.
    val outgoing = placement.outgoing
    if (outgoing != null) {
        // Composed only while a handover is pending. It waits up to 1500 ms for a slot to report
        // ownership with the active player, then clears outgoing. Clearing outgoing turns
        // rememberEpisodeHandoverPending false, and the outgoing player's slot stops being an
        // empty box.
        LaunchedEffect(placement, outgoing, placement.player) {
            val activePlayer = placement.player
            SurfaceDiag.log("ep_handover_hold", null, activePlayer)
            val ready = withTimeoutOrNull(1500L) {
                snapshotFlow { placement.ownerPlayer === activePlayer }.first { it }
            }
            // Clears only the outgoing player this run waited for, so a newer handover that
            // started meanwhile is not cut short.
            if (placement.outgoing === outgoing) {
                placement.outgoing = null
                SurfaceDiag.log("ep_handover_release", null, activePlayer, "ready=${ready != null}")
            }
        }
    }

    LaunchedEffect(placement, transition) {
        // Hands the transition the current target only while a slot owns the placement, and null
        // otherwise.
        snapshotFlow {
            val target = placement.target
            if (placement.owner != null) target else null
        }.collectLatest { target ->
            transition.animateTo(target, placement)
        }
    }

    // Root position of the host. Slot bounds are in root coordinates and are translated by
    // -hostOrigin into host-local coordinates for measuring, placing and drawing.
    var hostOrigin by remember { mutableStateOf(Offset.Zero) }

    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // The provider is called while drawing, so state it reads invalidates only the
                // draw phase.
                if (backdropVisible()) {
                    drawRect(Color.Black)
                }
            }
            .clipToBounds()
            .onGloballyPositioned { hostOrigin = it.positionInRoot() },
    ) {
        Layout(
            content = {
                if (placement.target != null) {
                    for (mountedPlayer in mounted) {
                        // key ties each surface's composition to its player, so adding or
                        // reordering players does not recreate the surfaces already mounted.
                        key(mountedPlayer) {
                            surface(
                                mountedPlayer,
                                Modifier
                                    .layoutId(mountedPlayer)
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        // The surface stays mounted but invisible (alpha 0) unless
                                        // a slot owns the placement or an outgoing player is still
                                        // being held.
                                        alpha = if (
                                            episodeHostSurfaceShown(
                                                placement.owner != null,
                                                placement.outgoing != null,
                                            )
                                        ) 1f else 0f
                                        clip = true
                                        // Clipping with the host shape makes the surface's corners
                                        // follow placement.shape as slots update it.
                                        shape = EpisodeVideoHostShape(placement, transition, freeze)
                                    }
                                    .then(placement.surfaceModifier),
                            )
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) { measurables, constraints ->
            val bounds = transition.boundsFor(placement.target)?.translate(-hostOrigin)
            // roundedSize raises each side to at least 1 px, so Constraints.fixed never gets a
            // zero size. For example, bounds of 0.4 × 200.6 give 1 × 201.
            val surfaceSize = bounds?.let(::roundedSize)
            // Every surface gets the same fixed size and position, the transition's current
            // bounds. Without bounds, the surfaces take the host's constraints and sit at 0,0.
            val placeables = measurables.map { measurable ->
                measurable.measure(
                    if (surfaceSize != null) {
                        Constraints.fixed(surfaceSize.width, surfaceSize.height)
                    } else {
                        constraints
                    },
                )
            }
            // The Layout fills the host whatever size the surfaces have.
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeables.forEach { placeable ->
                    placeable.place(bounds?.left?.roundToInt() ?: 0, bounds?.top?.roundToInt() ?: 0)
                }
            }
        }
        // The slotted content is recorded into layers.current rather than drawn directly, so a
        // retained earlier recording can be drawn beside it during a transition.
        Box(
            Modifier
                .fillMaxSize()
                .drawWithContent {
                    val target = placement.target
                    // Orientation comes from the drawing size: 1920×1080 is wide, 1080×1080 is
                    // not.
                    val wideViewport = size.width > size.height
                    // Runs on the draw pass once per change of presentation or viewport
                    // orientation, before the new frame is recorded.
                    if (layers.presentation != presentation || layers.isWideViewport != wideViewport) {
                        val previousPresentation = layers.presentation
                        // The previous controls can be kept only when neither the screen nor
                        // the viewport changed between wide and narrow.
                        val retainsPrevious = previousPresentation != null &&
                            !previousPresentation.isInPictureInPictureMode &&
                            !presentation.isInPictureInPictureMode &&
                            previousPresentation.screenMode.isWide == presentation.screenMode.isWide &&
                            previousPresentation.requestedScreenMode.isWide ==
                            presentation.requestedScreenMode.isWide &&
                            presentation.screenMode.isWide == presentation.requestedScreenMode.isWide &&
                            layers.isWideViewport == wideViewport &&
                            presentation.screenMode.isWide == wideViewport
                        // Swapping rather than copying makes the layer holding the old
                        // presentation's last frame the previous one, together with the video
                        // bounds it was recorded against. The other layer is overwritten by the
                        // next record.
                        if (retainsPrevious) {
                            val current = layers.current
                            layers.current = layers.previous
                            layers.previous = current
                            layers.previousVideoBounds = layers.videoBounds
                        } else {
                            // Recording an empty block clears the previous layer, so no stale
                            // frame is crossfaded in.
                            layers.previous.record { }
                            layers.previousVideoBounds = null
                        }
                        layers.retainsPreviousContent = retainsPrevious
                        // Leaving narrow full keeps the retained layer but draws it at alpha 0.
                        layers.hidesPreviousContent = retainsPrevious &&
                            hidesPreviousControls(previousPresentation?.screenMode, presentation.screenMode)
                        // The same narrow-full exit also turns off the animated move for these
                        // layers.
                        layers.sharedMoveAnimated = episodeSharedMoveAnimatedFor(
                            transition.sharedMoveAnimated,
                            previousPresentation?.screenMode,
                            presentation.screenMode,
                        )
                        layers.presentation = presentation
                        layers.isWideViewport = wideViewport
                    }
                    // Records on every frame, so the current layer holds the content as laid out
                    // for the current presentation.
                    layers.current.record { this@drawWithContent.drawContent() }
                    // videoBounds is where the slot reports the video now; animatedBounds is where
                    // the transition draws it at this moment.
                    val videoBounds = target?.bounds?.translate(-hostOrigin)
                    val animatedBounds = transition.boundsFor(target)?.translate(-hostOrigin)
                    val previousVideoBounds = layers.previousVideoBounds
                    // The crossfade requires four things. A transition into this presentation must
                    // be running, outside picture-in-picture. The slot's target must already be
                    // reported for the same presentation and orientation. All three bound sets
                    // must exist.
                    if (
                        episodeControlsCrossfade(layers.sharedMoveAnimated, layers.retainsPreviousContent) &&
                        placement.owner != null &&
                        target != null &&
                        target.presentation == presentation &&
                        target.isWideViewport == wideViewport &&
                        videoBounds != null &&
                        animatedBounds != null &&
                        previousVideoBounds != null &&
                        transition.isTransitioning(presentation) &&
                        !presentation.isInPictureInPictureMode
                    ) {
                        // Example: a content fraction of 0.25 draws the previous controls at 0.75
                        // alpha and the current ones at 0.25. Each set is mapped from its own
                        // recorded video bounds onto the animated bounds.
                        val contentFraction = transition.contentFraction(presentation)
                        val previousAlpha = if (layers.hidesPreviousContent) 0f else 1f - contentFraction
                        drawEpisodeControls(layers.previous, previousVideoBounds, animatedBounds, previousAlpha)
                        drawEpisodeControls(layers.current, videoBounds, animatedBounds, contentFraction)
                    } else {
                        // Resets the alpha, because drawEpisodeControls leaves the layer at its
                        // last crossfade value.
                        layers.current.alpha = 1f
                        drawLayer(layers.current)
                        // Once the transition ends, the retained frame is cleared and retention is
                        // dropped, so later frames skip the crossfade condition.
                        if (layers.retainsPreviousContent && !transition.isTransitioning(presentation)) {
                            layers.previous.record { }
                            layers.retainsPreviousContent = false
                        }
                    }
                    // Stored after drawing, so the next presentation change can keep these as
                    // previousVideoBounds.
                    layers.videoBounds = videoBounds
                }
                .pointerInput(placement, transition, presentation) {
                    // The Initial pass sees events before the children do. Consuming them while an
                    // owned transition runs keeps taps from reaching controls that are moving. The
                    // loop ends only when pointerInput restarts on a key change or leaves
                    // composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (placement.owner != null && transition.isTransitioning(presentation)) {
                                event.changes.forEach { it.consume() }
                            }
                        }
                    }
                },
        ) {
            // Lets EpisodeVideo slots inside the content find this host and the current
            // presentation.
            CompositionLocalProvider(
                LocalEpisodeVideoPlacement provides placement,
                LocalEpisodeVideoPresentation provides presentation,
                content = content,
            )
        }
    }
}

/**
 * Video slot of the episode screen. Inside an [EpisodeVideoHost] that hosts [player] it only
 * reports its bounds; otherwise it draws the player inline.
 */
@Composable
fun EpisodeVideo(
    player: MediampPlayer,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    videoModifier: Modifier = Modifier,
    pictureScale: ((Float, Float) -> Float)? = null,
) {
    // Null outside a host, which leads to the inline path below.
    val placement = LocalEpisodeVideoPlacement.current
    // Writes the chosen layer transform into the player's render paths; remembered per player.
    val declarer = remember(player) {
        VideoLayerTransformDeclarer { KernelRenderPaths.of(player).videoLayerTransform = it }
    }
    // The outgoing player of a handover keeps an empty slot.
    if (placement != null && placement.outgoing === player) {
        // Keeps the slot's layout size without drawing, while the host still shows the outgoing
        // surface.
        Box(modifier)
        return
    }
    // Identity check: only a player instance listed in placement.hosted takes the reporting path.
    if (placement != null && placement.hosted.any { it === player }) {
        val presentation = LocalEpisodeVideoPresentation.current
        // A fresh token per placement identifies this slot. Ownership is compared by identity, so
        // a slot acts only while it holds the placement.
        val owner = remember(placement) { Any() }
        // After each composition, shape, modifiers and player are pushed only if this slot already
        // owns the placement. A slot that has not been positioned yet therefore cannot overwrite
        // another owner's values.
        SideEffect {
            if (placement.owner === owner) {
                placement.shape = shape
                placement.surfaceModifier = videoModifier
                placement.pictureScale = pictureScale
                placement.ownerPlayer = player
            }
        }
        // Releases ownership on leaving composition, but only if it is still held. The host then
        // hides the surface unless a handover is pending, and the transition receives a null
        // target.
        DisposableEffect(placement, owner) {
            onDispose {
                if (placement.owner === owner) {
                    placement.owner = null
                }
            }
        }
        // Ownership is taken in the positioning callback. Each repositioning writes a target in
        // root coordinates: the unclipped rect, the clipped boundsInRoot, and whether the root is
        // wider than it is tall.
        Box(
            modifier
                .drawCarriedFrame(player)
                .drawPopReturnFrame(player)
                .onGloballyPositioned { coordinates ->
                    placement.shape = shape
                    placement.surfaceModifier = videoModifier
                    placement.pictureScale = pictureScale
                    // The root size's orientation is compared by the host with its own drawing
                    // size before crossfading.
                    val rootSize = coordinates.findRootCoordinates().size
                    placement.target = EpisodeVideoTarget(
                        presentation,
                        Rect(coordinates.positionInRoot(), coordinates.size.toSize()),
                        coordinates.boundsInRoot(),
                        rootSize.width > rootSize.height,
                    )
                    // Logs only when ownership changes hands, not on every reposition.
                    if (placement.owner !== owner) {
                        SurfaceDiag.log("owner_acquire", null, player, "at=" + diagLabel(presentation))
                    }
                    // The most recently positioned slot takes ownership.
                    placement.owner = owner
                    placement.ownerPlayer = player
                    // Re-declares the transform that matches the slot's traits every time it is
                    // positioned.
                    declarer.declare(
                        episodeVideoLayerTransform(
                            presentation.isInPictureInPictureMode,
                            presentation.screenMode.isWide,
                            shape,
                        ),
                    )
                },
        )
        return
    }
    // Inline path for a player the host does not carry: MOVE under a host, NONE otherwise.
    val transform = if (placement != null) VideoLayerTransform.MOVE else VideoLayerTransform.NONE
    SideEffect { declarer.declare(transform) }
    // Under a host on SDK 28 or lower, the inline surface starts hidden; everywhere else it is
    // ready at once.
    var inlineReady by remember(player) {
        mutableStateOf(!(placement != null && deferInlineSurfaceDuringMove(platformAndroidSdkInt())))
    }
    if (!inlineReady) {
        // Waits (at most 2 s) for the move, then one more frame, before showing the inline surface.
        LaunchedEffect(player, placement) {
            // Waits until no slot owns the placement, capped at 2000 ms. withFrameNanos then waits
            // one more frame before the surface is shown.
            if (placement != null) {
                withTimeoutOrNull(2000L) {
                    snapshotFlow { placement.owner }.first { it == null }
                }
                withFrameNanos { }
            }
            inlineReady = true
        }
        // Placeholder that keeps the slot's size until the surface is shown.
        Box(modifier.then(videoModifier))
        return
    }
    VideoPlayer(player, modifier.then(videoModifier), false)
}

/** Background behind the video: transparent while a host draws the surface. */
@Composable
fun episodeVideoBackgroundColor(): Color =
    if (LocalEpisodeVideoPlacement.current == null) Color.Black else Color.Transparent

/**
 * True only for a known SDK of 28 or lower; null gives false.
 */
fun deferInlineSurfaceDuringMove(sdkInt: Int?): Boolean = sdkInt != null && sdkInt <= 28

/**
 * Rounded is any shape not equal to RectangleShape, and the third trait is the negation of wide.
 */
fun episodeVideoLayerTransform(
    inPictureInPicture: Boolean,
    wide: Boolean,
    shape: Shape,
): VideoLayerTransform =
    videoLayerTransformFor(
        VideoContainerTraits(inPictureInPicture, shape != RectangleShape, !wide),
    )

/**
 * Example: NarrowNormal with requested NarrowFull in picture-in-picture gives
 * NarrowNormal(req=NarrowFull)+pip.
 */
private fun diagLabel(presentation: EpisodeVideoPresentation): String = buildString {
    append(presentation.screenMode.name)
    if (presentation.requestedScreenMode != presentation.screenMode) {
        append("(req=")
        append(presentation.requestedScreenMode.name)
        append(')')
    }
    if (presentation.isInPictureInPictureMode) {
        append("+pip")
    }
}

/**
 * The extension and the private function both compile to a static diagLabel taking
 * EpisodeVideoPresentation, so the JvmName avoids a JVM signature clash.
 */
@JvmName("presentationDiagLabel")
internal fun EpisodeVideoPresentation.diagLabel(): String = diagLabel(this)

/**
 * Example: PreEnter to Visible is entering, Visible to PostExit is not, and Visible to Visible is
 * not.
 */
internal fun isPageEntering(
    currentState: EnterExitState,
    targetState: EnterExitState,
): Boolean =
    targetState == EnterExitState.Visible && currentState != EnterExitState.Visible

/**
 * Returns a provider that is false while this page is entering through a shared move,
 * until the episode push of this navigation entry has visually settled.
 */
@OptIn(androidx.compose.animation.ExperimentalSharedTransitionApi::class)
@Composable
fun rememberEpisodeBackdropVisibility(contentKey: String?): () -> Boolean {
    // The animated-visibility scope is only consulted when a shared move is in play.
    val hasSharedScope = contentKey != null && LocalSharedTransitionScope.current != null
    // Without a shared scope the transition is null, and the provider always reports visible.
    val transition = if (hasSharedScope) {
        LocalAnimatedVisibilityScope.current.transition
    } else null
    val entryId = currentNavEntryIdOrNull()
    // The lambda reads the transition state when called, so callers get live values. It is
    // recreated only when the transition or entry id changes.
    return remember(transition, entryId) {
        {
            // Visible unless the page is entering and its push has not yet visually settled.
            transition == null ||
                !isPageEntering(transition.currentState, transition.targetState) ||
                isEpisodePushVisuallySettled(entryId)
        }
    }
}

/** Returns a provider that is true while the page's shared move is still running. */
@OptIn(androidx.compose.animation.ExperimentalSharedTransitionApi::class)
@Composable
fun rememberEpisodeContainerTransforming(contentKey: String?): () -> Boolean {
    val hasSharedScope = contentKey != null && LocalSharedTransitionScope.current != null
    val transition = if (hasSharedScope) {
        LocalAnimatedVisibilityScope.current.transition
    } else null
    // Transforming while the visibility transition has not reached its target state; false without
    // a shared scope.
    return remember(transition) {
        { transition != null && transition.currentState != transition.targetState }
    }
}

/**
 * Paints each inset band in backdropColor and skips sides of zero. Corners where two bands meet
 * are painted twice. Example: a 24 px top inset on a 1080×2400 area paints 1080×24 at the origin.
 */
fun Modifier.episodeInsetsBackdrop(
    insets: WindowInsets,
    backdropColor: Color = Color.Black,
): Modifier = drawBehind {
    val top = insets.getTop(this).toFloat()
    val bottom = insets.getBottom(this).toFloat()
    // start and end hold the left and right insets, resolved for the layout direction.
    val start = insets.getLeft(this, layoutDirection).toFloat()
    val end = insets.getRight(this, layoutDirection).toFloat()

    if (top > 0f) {
        drawRect(
            color = backdropColor,
            topLeft = Offset.Zero,
            size = Size(width = size.width, height = top),
        )
    }
    if (bottom > 0f) {
        drawRect(
            color = backdropColor,
            topLeft = Offset(x = 0f, y = size.height - bottom),
            size = Size(width = size.width, height = bottom),
        )
    }
    if (start > 0f) {
        drawRect(
            color = backdropColor,
            topLeft = Offset.Zero,
            size = Size(width = start, height = size.height),
        )
    }
    if (end > 0f) {
        drawRect(
            color = backdropColor,
            topLeft = Offset(x = size.width - end, y = 0f),
            size = Size(width = end, height = size.height),
        )
    }
}

/** Paints [backdropColor] outside of [shape], masking the video's corners. */
fun Modifier.videoCornerMask(
    shape: Shape,
    backdropColor: Color = Color.Black,
): Modifier = drawWithCache {
    // Even-odd filling of the full rect plus the shape's outline leaves the inside of the shape
    // unfilled, so only the area outside it is painted.
    val maskPath = Path().apply {
        fillType = PathFillType.EvenOdd
        addRect(Rect(Offset.Zero, size))
        addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache))
    }

    // Drawn after the content, so the mask covers the video's corners.
    onDrawWithContent {
        drawContent()
        drawPath(maskPath, backdropColor)
    }
}

/**
 * True only when leaving NarrowFull for another mode; a null from gives false.
 */
internal fun hidesPreviousControls(
    from: ScreenMode?,
    to: ScreenMode,
): Boolean =
    from == ScreenMode.NarrowFull && to != ScreenMode.NarrowFull

/** Whether the shared move of the episode video is animated on this platform version. */
fun episodeSharedMoveAnimated(
    sdkInt: Int?,
    liveTextureVerified: Boolean = true,
): Boolean =
    when {
        // An unknown SDK is treated as animated.
        sdkInt == null -> true
        // SDK 29 and lower are never animated.
        sdkInt <= 29 -> false
        // Inside SharedMoveStepA12.SDK_RANGE, the move is animated only when liveTextureVerified
        // is false.
        sdkInt in SharedMoveStepA12.SDK_RANGE -> !liveTextureVerified
        else -> true
    }

/**
 * The narrow-full exit that hides the previous controls also turns off the move animation.
 */
internal fun episodeSharedMoveAnimatedFor(
    baseAnimated: Boolean,
    from: ScreenMode?,
    to: ScreenMode,
): Boolean = baseAnimated && !hidesPreviousControls(from, to)

/**
 * The controls crossfade only when the move is animated and a previous frame was retained.
 */
fun episodeControlsCrossfade(sharedMoveAnimated: Boolean, retainsPreviousContent: Boolean): Boolean =
    sharedMoveAnimated && retainsPreviousContent

/**
 * A hosted surface is visible while a slot owns it or an outgoing player is held.
 */
fun episodeHostSurfaceShown(hasOwner: Boolean, hasOutgoing: Boolean): Boolean =
    hasOwner || hasOutgoing

/**
 * Freezes only when enabled, transforming, a surface exists, outside picture-in-picture, and the
 * size or mode changed. Any false condition gives false.
 */
fun shouldFreezeSurface(
    transforming: Boolean,
    hasSurface: Boolean,
    inPictureInPicture: Boolean,
    sizeChanged: Boolean,
    modeChanged: Boolean,
    enabled: Boolean,
): Boolean = enabled && transforming && hasSurface && !inPictureInPicture && (sizeChanged || modeChanged)

fun usesSurfaceFreezeLayer(freezeActive: Boolean): Boolean = freezeActive

/**
 * Draws the control layer recorded for [sourceVideoBounds] around [targetVideoBounds]: the
 * four sides outside the video follow the target's edges, the part over the video is scaled
 * into the target.
 */
private fun DrawScope.drawEpisodeControls(
    layer: GraphicsLayer,
    sourceVideoBounds: Rect,
    targetVideoBounds: Rect,
    alpha: Float,
) {
    // A zero or negative width would make the scale factor below infinite, negative or NaN, so
    // such bounds are skipped.
    if (alpha <= 0f || sourceVideoBounds.width <= 0f) {
        return
    }

    layer.alpha = alpha.coerceIn(0f, 1f)
    // Each band moves with the edge it touches. Top and bottom bands shift by their edge's
    // vertical change and the centre's horizontal change. Left and right bands shift by their
    // edge's horizontal change and the centre's vertical change. Example: source 0,100–400,325 to
    // target 0,0–800,450 moves the top band up 100 and the bottom band down 125.
    val centerTranslation = targetVideoBounds.center - sourceVideoBounds.center
    val topTranslation = targetVideoBounds.top - sourceVideoBounds.top
    val bottomTranslation = targetVideoBounds.bottom - sourceVideoBounds.bottom
    val leftTranslation = targetVideoBounds.left - sourceVideoBounds.left
    val rightTranslation = targetVideoBounds.right - sourceVideoBounds.right

    // The Difference clip keeps every band off the target video area.
    clipRect(
        targetVideoBounds.left,
        targetVideoBounds.top,
        targetVideoBounds.right,
        targetVideoBounds.bottom,
        ClipOp.Difference,
    ) {
        translate(centerTranslation.x, topTranslation) {
            // Each band's clip is given in source layer coordinates inside the translation, so
            // clip and content move together.
            clipRect(0f, 0f, size.width, sourceVideoBounds.top) {
                drawLayer(layer)
            }
        }
        translate(centerTranslation.x, bottomTranslation) {
            clipRect(0f, sourceVideoBounds.bottom, size.width, size.height) {
                drawLayer(layer)
            }
        }
        translate(leftTranslation, centerTranslation.y) {
            clipRect(0f, sourceVideoBounds.top, sourceVideoBounds.left, sourceVideoBounds.bottom) {
                drawLayer(layer)
            }
        }
        translate(rightTranslation, centerTranslation.y) {
            clipRect(sourceVideoBounds.right, sourceVideoBounds.top, size.width, sourceVideoBounds.bottom) {
                drawLayer(layer)
            }
        }
    }

    // The scale is uniform and comes from width alone. Example: 400 to 800 wide gives 2. The
    // source centre (200, 212.5) scales to (400, 425), and the shift to the target centre (400,
    // 225) is (0, -200).
    val scaleFactor = targetVideoBounds.width / sourceVideoBounds.width
    val scaledSourceCenterTranslation =
        targetVideoBounds.center - (sourceVideoBounds.center * scaleFactor)

    // Clipped to the target; the transform then maps the source video region onto it.
    clipRect(
        left = targetVideoBounds.left,
        top = targetVideoBounds.top,
        right = targetVideoBounds.right,
        bottom = targetVideoBounds.bottom,
    ) {
        withTransform({
            translate(scaledSourceCenterTranslation.x, scaledSourceCenterTranslation.y)
            scale(scaleX = scaleFactor, scaleY = scaleFactor, pivot = Offset.Zero)
        }) {
            clipRect(
                sourceVideoBounds.left,
                sourceVideoBounds.top,
                sourceVideoBounds.right,
                sourceVideoBounds.bottom,
            ) {
                drawLayer(layer)
            }
        }
    }
}

/**
 * Aspect ratio of the shared move content: the source bounds when they are positive and
 * smaller than the viewport, the viewport otherwise. Null when not finite and positive.
 */
internal fun sharedMoveContentAspect(
    animatedWhileViewport: Boolean,
    viewportSize: IntSize,
    sourceBounds: Rect?,
): Float? {
    if (!animatedWhileViewport) return null
    val viewportWidth = viewportSize.width.toFloat()
    val viewportHeight = viewportSize.height.toFloat()
    val sourceWidth =
        sourceBounds?.let { it.right - it.left } ?: viewportWidth
    val sourceHeight =
        sourceBounds?.let { it.bottom - it.top } ?: viewportHeight
    // Source bounds are used when positive and smaller in area than the viewport. Example: 400×225
    // inside 1080×1920 gives about 1.78. A null source falls back to the viewport's 0.5625.
    val (width, height) = if (
        sourceWidth > 0f && sourceHeight > 0f &&
        sourceWidth * sourceHeight < viewportWidth * viewportHeight
    ) {
        sourceWidth to sourceHeight
    } else {
        viewportWidth to viewportHeight
    }
    val ratio = width / height
    // Rejects a zero height and infinite or non-positive ratios; NaN fails both checks.
    return ratio.takeIf {
        height > 0f && abs(it) <= Float.MAX_VALUE && it > 0f
    }
}

/** Scale and top-left that centre a surface of [size] in [animated]. */
fun frozenSurfacePlacement(
    animated: Rect,
    size: IntSize,
    contentAspect: Float?,
): FrozenSurfacePlacement {
    // Sizes below 1 px are treated as 1, so the divisions below never divide by zero.
    val width = size.width.coerceAtLeast(1).toFloat()
    val height = size.height.coerceAtLeast(1).toFloat()
    val aspect = contentAspect?.takeIf { it.isFinite() && it > 0f }
    // Without an aspect, the scale makes the surface cover the animated rect (the larger of the
    // two ratios). With one, the content boxes min(w, h·aspect) are compared. Example: animated
    // 800×450, size 1600×900, aspect 16/9 gives min(800, 800) / min(1600, 1600) = 0.5. Non-finite
    // or non-positive results fall back to 1.
    val scale = (
        if (aspect == null) {
            max(animated.width / width, animated.height / height)
        } else {
            min(animated.width, animated.height * aspect) / min(width, height * aspect)
        }
        ).takeIf { it.isFinite() && it > 0f } ?: 1f
    // Centres using the raw size, not the coerced one.
    val topLeft = Offset(
        animated.center.x - size.width * scale / 2f,
        animated.center.y - size.height * scale / 2f,
    )
    return FrozenSurfacePlacement(scale, topLeft)
}

/**
 * Centres a surface of [size] scaled by [scale] in [bounds], snapped to whole pixels
 * relative to [origin]. Null unless [scale] is finite and between 0 and 1.
 */
fun pinnedPicturePlacement(
    bounds: Rect,
    size: IntSize,
    scale: Float,
    origin: Offset,
): FrozenSurfacePlacement? {
    // Only strict downscales are placed.
    if (!(scale.isFinite() && scale > 0f && scale < 1f)) return null
    val center = bounds.center
    val left = center.x - size.width * scale / 2f
    val top = center.y - size.height * scale / 2f
    // Rounding relative to origin lands the edge on whole pixels of the origin's grid. Example:
    // left 10.6 with origin 0.3 gives round(10.3) + 0.3 = 10.3.
    val snappedLeft = (left - origin.x).roundToInt() + origin.x
    val snappedTop = (top - origin.y).roundToInt() + origin.y
    return FrozenSurfacePlacement(scale, Offset(snappedLeft, snappedTop))
}

/**
 * Each side is rounded and raised to at least 1 px.
 */
internal fun roundedSize(rect: Rect): IntSize = IntSize(
    (rect.right - rect.left).roundToInt().coerceAtLeast(1),
    (rect.bottom - rect.top).roundToInt().coerceAtLeast(1),
)

/** Reads the surface freeze switch from the configuration; enabled when unavailable. */
@Composable
fun rememberSurfaceFreezeEnabled(): () -> Boolean {
    // Resolved once per composition. Any failure during the Koin lookup, or a missing definition,
    // gives null.
    val repository = remember {
        runCatching {
            KoinPlatform.getKoin().scopeRegistry.rootScope
                .getOrNull<SurfaceFreezeConfigRepository>()
        }.getOrNull()
    }
    // The configuration is read on each call, so changes are seen. A null repository or config
    // counts as enabled.
    return remember(repository) {
        { repository?.current()?.enabled ?: true }
    }
}

/**
 * Maps a rect from host space into the unscaled surface's space. Example: with scale 0.5 and
 * topLeft (100, 50), left 150 becomes 100.
 */
fun Rect.toFrozenLocal(placement: FrozenSurfacePlacement): Rect = Rect(
    left = (left - placement.topLeft.x) / placement.scale,
    top = (top - placement.topLeft.y) / placement.scale,
    right = (right - placement.topLeft.x) / placement.scale,
    bottom = (bottom - placement.topLeft.y) / placement.scale,
)

/** Clip shape of a hosted surface: the placement's shape. */
private fun EpisodeVideoHostShape(
    placement: EpisodeVideoPlacement,
    transition: EpisodeVideoTransition,
    freeze: EpisodeSurfaceFreeze,
): Shape = object : Shape {
    // Reads placement.shape every time an outline is created, so the clip follows the shape the
    // owning slot last wrote.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        placement.shape.createOutline(size, layoutDirection, density)
}

internal const val NoFlags = 0
