package com.yy.myuko.shared.domain.home.model

/** 视频模块的内容来源：运营配置或猜你喜欢。 */
enum class VideoModuleSource { Manual, Guess }
