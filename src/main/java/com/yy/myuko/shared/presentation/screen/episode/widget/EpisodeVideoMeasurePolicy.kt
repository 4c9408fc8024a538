/*
 * Lays out the episode video surfaces at the bounds of the current placement target. Each pass
 * decides whether to freeze the surface size, reading and updating the shared EpisodeSurfaceFreeze
 * state. It then measures every child at that fixed size and derives a position and optional scale
 * from the frozen or pinned placement. Children are placed relative to hostPosition, and surfaces
 * that are not shown are shifted aside.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import kotlin.math.roundToInt

/**
 * The two suppliers are invoked on every measure pass, so each layout uses their latest values.
 */
internal class EpisodeVideoMeasurePolicy(
    private val placement: EpisodeVideoPlacement,
    private val transition: EpisodeVideoTransition,
    private val surfaceFreezeEnabled: () -> Boolean,
    private val presentation: EpisodeVideoPresentation,
    private val isContainerTransforming: () -> Boolean,
    private val surfaceFreeze: EpisodeSurfaceFreeze,
    private val hostPosition: MutableState<Offset>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // A null target or unknown bounds falls back to Rect.Zero.
        val target = placement.target
        val targetBounds = transition.boundsFor(target) ?: Rect.Zero
        val freezeEnabled = surfaceFreezeEnabled()
        val frozenSize = if (
            shouldFreezeSurface(
                episodeSurfaceFreezeSupported,
                placement.owner != null,
                presentation.isInPictureInPictureMode,
                transition.isMoving,
                isContainerTransforming(),
                freezeEnabled,
            )
        ) {
            // A size already stored while freezing is reused, so the surface keeps one size across
            // passes until the freeze condition stops holding.
            surfaceFreeze.size ?: run {
                val fallbackSize = (
                    if (transition.isMoving) {
                        surfaceFreeze.lastMeasured
                    } else {
                        null
                    }
                    ) ?: roundedSize(target?.bounds ?: targetBounds)
                fallbackSize.also { surfaceFreeze.size = it }
            }
        } else {
            surfaceFreeze.size = null
            null
        }
        val hostSize = frozenSize ?: roundedSize(targetBounds)
        // Changes are logged only once a previous measurement exists, so the first pass records
        // lastMeasured silently.
        if (surfaceFreeze.lastMeasured != hostSize) {
            if (surfaceFreeze.lastMeasured != null) {
                SurfaceDiag.log(
                    "host_resize",
                    null,
                    placement.player,
                    "w=${hostSize.width} h=${hostSize.height} frozen=${if (frozenSize != null) 1 else 0}",
                )
            }
            surfaceFreeze.lastMeasured = hostSize
        }
        val hostConstraints = Constraints.fixed(hostSize.width, hostSize.height)
        val placeables = measurables.map { measurable ->
            measurable.layoutId to measurable.measure(hostConstraints)
        }
        // For the snap below, host x 10.4 and unsnapped x 25.9 give 15.5, which rounds to 16, so
        // the surface lands at 26.4.
        val freezePlacement = frozenSize?.let {
            val unsnapped = frozenSurfacePlacement(
                targetBounds,
                it,
                sharedMoveContentAspect(
                    transition.isMoving,
                    it,
                    target?.bounds,
                ),
            )
            // Snap the frozen surface to whole pixels relative to the host origin.
            unsnapped.copy(
                topLeft = Offset(
                    (unsnapped.topLeft.x - hostPosition.value.x).roundToInt() + hostPosition.value.x,
                    (unsnapped.topLeft.y - hostPosition.value.y).roundToInt() + hostPosition.value.y,
                ),
            )
        }
        // Without layer scaling, pictureScale is ignored, the pinned placement uses scale 1 and
        // children are placed without a layer.
        val shouldLayerScale = usesSurfaceFreezeLayer(freezeEnabled)
        val currentPlacement = freezePlacement
            ?: pinnedPicturePlacement(
                targetBounds,
                hostSize,
                if (shouldLayerScale) {
                    placement.pictureScale?.invoke(hostSize.width.toFloat(), hostSize.height.toFloat()) ?: 1f
                } else {
                    1f
                },
                hostPosition.value,
            )
        // The chosen placement, null included, is written back on every pass.
        surfaceFreeze.placement = currentPlacement
        // Subtracting hostPosition gives offsets inside the host; with no placement, the target
        // bounds' corner is used and the scale stays 1.
        val layoutOffset = (currentPlacement?.topLeft ?: targetBounds.topLeft) - hostPosition.value
        val scale = currentPlacement?.scale ?: 1f

        return layout(constraints.maxWidth, constraints.maxHeight) {
            val x0 = layoutOffset.x.roundToInt()
            val y0 = layoutOffset.y.roundToInt()
            // Twice the max width, for example 2160 px for 1080, moves a parked surface aside
            // without removing it from composition.
            val offscreenShift = constraints.maxWidth * 2
            // Outgoing takes precedence, so the old surface stays shown until outgoing is cleared.
            val shownPlayer = placement.outgoing ?: placement.player
            val surfaceShown = episodeHostSurfaceShown(placement.owner != null, placement.outgoing != null)
            // One child is shown whenever surfaces are shown; with several, only the one whose
            // layoutId is identical to shownPlayer.
            placeables.forEach { (id, placeable) ->
                // Surfaces that are not shown are parked outside the visible area.
                val parkOffscreen = !(surfaceShown && (placeables.size <= 1 || id === shownPlayer))
                val x = if (parkOffscreen) {
                    x0 + offscreenShift
                } else {
                    x0
                }
                if (shouldLayerScale) {
                    placeable.placeWithLayer(
                        x = x,
                        y = y0,
                    ) {
                        scaleX = scale
                        scaleY = scale
                        // Scaling from the top-left corner keeps the placed position fixed.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                } else {
                    placeable.place(
                        x = x,
                        y = y0,
                    )
                }
            }
        }
    }
}
