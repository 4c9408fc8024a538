package com.yy.myuko.shared.domain.danmaku.model

/** 弹幕屏蔽类型。 */
enum class DanmakuBlockType { Scroll, Top, Bottom, Colorful, Advanced, Count }
