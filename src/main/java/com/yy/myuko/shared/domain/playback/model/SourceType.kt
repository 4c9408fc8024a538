package com.yy.myuko.shared.domain.playback.model

/** 播放地址的媒体类型。 */
enum class SourceType { M3u8, Mp4, Other }
