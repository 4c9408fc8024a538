package com.yy.myuko.feature.videoplayer.player

/** Kind of resource whose load failed. */
enum class PlayerFailedResourceKind {
    Manifest,
    Segment,
    Key,
    Other,
}
