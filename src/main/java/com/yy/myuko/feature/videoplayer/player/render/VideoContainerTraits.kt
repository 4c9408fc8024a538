package com.yy.myuko.feature.videoplayer.player.render

/**
 * The surface behaviour a video container declares:
 *
 *  - [systemPip] — the container hands its frame to the system
 *    picture-in-picture window.
 *
 *  - [roundedClip] — the container clips the video to rounded corners.
 *
 *  - [moves] — whether the container's screen-space bounds move between
 *    layouts.
 *
 *  - [fades] — whether the container fades between collapsed and expanded.
 */
data class VideoContainerTraits(
    val systemPip: Boolean = false,
    val roundedClip: Boolean = false,
    val moves: Boolean = false,
    val fades: Boolean = false,
)
