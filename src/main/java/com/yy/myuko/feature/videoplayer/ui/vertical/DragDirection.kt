package com.yy.myuko.feature.videoplayer.ui.vertical

/** Direction of a seek drag on the progress bar. */
enum class DragDirection {
    Forward,
    Backward,
}
