package com.yy.myuko.shared.domain.danmaku.model

/** 弹幕位置类型。 */
enum class DanmakuType { Scroll, Top, Bottom }
