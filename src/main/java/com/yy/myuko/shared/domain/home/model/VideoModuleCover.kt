package com.yy.myuko.shared.domain.home.model

/** 视频模块的封面方向。 */
enum class VideoModuleCover { Vertical, Horizontal }
