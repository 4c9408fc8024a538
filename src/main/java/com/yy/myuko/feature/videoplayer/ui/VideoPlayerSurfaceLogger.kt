package com.yy.myuko.feature.videoplayer.ui

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

/** Log of video surface attach and dispose events. */
internal val VideoPlayerSurfaceLogger: Logger = logger("VideoPlayerSurface")
