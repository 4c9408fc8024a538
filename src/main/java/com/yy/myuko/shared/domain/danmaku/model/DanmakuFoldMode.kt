package com.yy.myuko.shared.domain.danmaku.model

/** 重复弹幕折叠方式：合并或保留。 */
enum class DanmakuFoldMode { Merge, Keep }
