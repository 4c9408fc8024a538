/*
 * Pairs a danmaku with the viewer's login flag.
 */
package com.yy.myuko.feature.danmaku.interaction

import com.yy.myuko.feature.danmaku.api.DanmakuInfo

data class DanmakuMenuTarget(
    val danmaku: DanmakuInfo,
    val isLoggedIn: Boolean,
)
