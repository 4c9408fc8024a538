/*
 * Groups a surface view with a direct-out view and its binding as one value.
 */
package com.yy.myuko.feature.videoplayer.ui

import com.garlenex.player.GarlenexSurfaceView

private data class SurfaceHost(
    val surfaceView: GarlenexSurfaceView,
    val directView: DirectOutFaceView,
    val directBinding: DirectOutBinding,
)
