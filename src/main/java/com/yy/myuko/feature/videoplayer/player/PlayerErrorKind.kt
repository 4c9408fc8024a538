package com.yy.myuko.feature.videoplayer.player

/** Class of the last playback error. */
enum class PlayerErrorKind {
    Io,
    Decode,
    Unknown,
}
