package com.yy.myuko.feature.videoplayer.player

/** 音轨：index + language。成对键：index 下发引擎，language 算 label。 */
data class AudioTrackOption(
    val index: Int,
    val language: String,
)
