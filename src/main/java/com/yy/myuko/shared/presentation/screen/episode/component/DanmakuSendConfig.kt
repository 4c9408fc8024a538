/*
 * Holds the danmaku send choices of position, size, colour and skin. It converts them to and from
 * the stored wire values, and into the send action. A wire value with no exact match falls back to
 * a default instead of failing.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState

/** 弹幕发送位置；[wire] 为持久化与接口取值。 */
enum class DanmakuSendPosition(val wire: String) {
    Scroll("scroll"),
    Top("top"),
    Bottom("bottom"),
    ;

    /**
     * Matching is exact and case-sensitive, so "Top" does not match "top" and gives Scroll.
     */
    companion object {
        /** 未知取值按滚动处理。 */
        fun fromWire(wire: String): DanmakuSendPosition = entries.firstOrNull { it.wire == wire } ?: Scroll
    }
}

/** 弹幕发送字号；[wireSize] 为持久化与接口取值。 */
enum class DanmakuSendFontSize(val wireSize: Int) {
    /**
     * Only exact sizes match: fromWire(24) gives Medium, not the nearest size, Small.
     */
    Small(18),
    Medium(25),
    Large(36),
    ;

    /**
     * Looks through the entries in order and takes the first one whose wireSize matches.
     */
    companion object {
        /** 未知取值按中号处理。 */
        fun fromWire(wireSize: Int): DanmakuSendFontSize = entries.firstOrNull { it.wireSize == wireSize } ?: Medium
    }
}

/** 发送菜单当前选择：颜色、字号、位置与皮肤。 */
data class DanmakuSendConfig(
    val color: Color = Color.White,
    val fontSize: DanmakuSendFontSize = DanmakuSendFontSize.Medium,
    val position: DanmakuSendPosition = DanmakuSendPosition.Scroll,
    val skinId: String? = null,
)

/** The send menu's choice as the danmaku state keeps it. */
fun DanmakuState.toSendConfig(): DanmakuSendConfig = DanmakuSendConfig(
    color = sendColor,
    fontSize = sendFontSize,
    position = sendPosition,
    skinId = sendSkinId,
)

/** Sends [content] with this choice: the position as the danmaku type, the colour as `#RRGGBB`, the size in sp. */
fun DanmakuSendConfig.toSendDanmakuAction(content: String): EpisodeAction.SendDanmaku = EpisodeAction.SendDanmaku(
    content = content,
    type = when (position) {
        /**
         * Each send position maps to the danmaku type of the same name. The colour below drops
         * alpha by masking ARGB with 0xFFFFFF and pads the result to six hex digits, so pure blue
         * 0xFF0000FF becomes "#0000FF".
         */
        DanmakuSendPosition.Scroll -> DanmakuType.Scroll
        DanmakuSendPosition.Top -> DanmakuType.Top
        DanmakuSendPosition.Bottom -> DanmakuType.Bottom
    },
    color = "#" + (color.toArgb() and 0xFFFFFF).toString(16).uppercase().padStart(6, '0'),
    fontSize = fontSize.wireSize,
    skinId = skinId,
)
