package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * 一组可微调的参数
 *
 * @property billboardFill 告示牌底色
 * @property billboardBorder 告示牌描边色
 * @property billboardText “广告”字样
 * @property badgeColor 角标底、链接字样
 * @property ropeColor 牵引绳
 * @property followerText 跟班文字
 * @property drawLeader 牵引者图形
 */
@Immutable
data class AdConvoyStyle(
    val billboardFill: Color,
    val billboardBorder: Color,
    val billboardText: Color,
    val badgeColor: Color,
    val ropeColor: Color,
    val followerText: Color,
    val drawLeader: DrawScope.(Size) -> Unit,
) {

    /**
     * Default fill has alpha 0xCC, about 80% opaque (204/255), so the video shows through. Border
     * and rope share AD_CONVOY_GOLD, and the leader is drawn at whatever size it is given.
     */
    companion object {
        /** 默认：暖色告示牌 + 金色拉绳。 */
        val Default: AdConvoyStyle = AdConvoyStyle(
            billboardFill = Color(0xCC3A1A00),
            billboardBorder = AD_CONVOY_GOLD,
            billboardText = Color(0xFFFFE9A8),
            badgeColor = Color.White,
            ropeColor = AD_CONVOY_GOLD,
            followerText = Color.White,
            drawLeader = { size -> drawDefaultConvoyLeader(size) },
        )
    }
}
