package com.yy.myuko.shared.domain.home.model

/** 视频模块的排布：横滑或宫格。 */
enum class VideoModuleLayout { Scroll, Grid }
