package com.yy.myuko.feature.videoplayer.ui.gesture

/** Axis a drag locked onto. */
enum class DragAxis {
    Horizontal,
    Vertical,
}
