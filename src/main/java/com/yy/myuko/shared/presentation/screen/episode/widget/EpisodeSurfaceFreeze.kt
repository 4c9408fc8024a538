package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.yy.myuko.shared.presentation.widget.platformAndroidSdkInt

/** Whether this platform can keep a video surface at a frozen size and scale it by a layer. */
val episodeSurfaceFreezeSupported: Boolean = !deferInlineSurfaceDuringMove(platformAndroidSdkInt())

/** Scale and top-left of a frozen or pinned surface, in root coordinates. */
data class FrozenSurfacePlacement(
    val scale: Float,
    val topLeft: Offset,
)

/** The surface size held while the container transforms, and the last size measured. */
internal class EpisodeSurfaceFreeze {
    var size: IntSize? = null
    var lastMeasured: IntSize? = null
    var placement: FrozenSurfacePlacement? = null
}

/** The screen-mode label last written to the surface diagnostics. */
internal class SurfaceDiagModeMemo {
    var last: String? = null
}

/** The presentation the host last held the player's screen transition for. */
internal class ScreenTransitionMemo {
    var last: EpisodeVideoPresentation? = null
}
