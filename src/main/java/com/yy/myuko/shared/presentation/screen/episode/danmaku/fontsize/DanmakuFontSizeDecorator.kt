/*
 * A decorator slot that adds nothing for font size: it hands each danmaku to next, and returns
 * null when there is no next.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.fontsize

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration
import com.yy.myuko.feature.danmaku.ui.DanmakuDecorator

/**
 * 字号档位装饰器槽位：渲染宿主按配置字号统一排字，单条弹幕不带字号，故装饰交给 [next]。
 */
class DanmakuFontSizeDecorator(
    private val next: DanmakuDecorator?,
) : DanmakuDecorator {
    override fun decorationFor(danmaku: DanmakuInfo): DanmakuDecoration? = next?.decorationFor(danmaku)
}
