@file:JvmName("AirdropDecoratorKt")

package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// Paper-plane mark drawn on the raw 24×24 path box scaled to the icon size:
// opaque fill plus a translucent dark outline.
internal val AirdropIconFill = Color(0xFF00AEEC)
internal val AirdropIconStroke = Color(0x99000000)

/** Paper-plane body, scaled from its raw 24×24 box to [size]. */
internal fun airdropPlanePath(size: Float): Path {
    // Scales from the 24-unit box: at size 18, s = 0.75 and the tip (22,2) lands at (16.5,1.5).
    val s = size / 24f
    return Path().apply {
        moveTo(2f * s, 11f * s)
        lineTo(22f * s, 2f * s)
        lineTo(15f * s, 22f * s)
        lineTo(11f * s, 14f * s)
        close()
    }
}

/** The plane's small fold segment, from node 11,14 to 22,2. */
internal fun airdropFoldPath(size: Float): Path {
    val s = size / 24f
    return Path().apply {
        // Starts and ends on two vertices of the plane path, so this stroke lines up with the
        // outline at any size.
        moveTo(11f * s, 14f * s)
        lineTo(22f * s, 2f * s)
    }
}

/**
 * Top-left of the icon square: at [x], vertically centered within a line of [height]
 * starting at [y].
 */
internal fun AirdropDecoration.iconTopLeft(x: Float, y: Float, height: Int): Offset =
    Offset(x, y + (height - iconSizePx) / 2f)
