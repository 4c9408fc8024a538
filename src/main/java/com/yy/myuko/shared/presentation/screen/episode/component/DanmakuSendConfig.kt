package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.graphics.Color

/** 弹幕发送位置；[wire] 为持久化与接口取值。 */
enum class DanmakuSendPosition(val wire: String) {
    Scroll("scroll"),
    Top("top"),
    Bottom("bottom"),
    ;

    companion object {
        /** 未知取值按滚动处理。 */
        fun fromWire(wire: String): DanmakuSendPosition = entries.firstOrNull { it.wire == wire } ?: Scroll
    }
}

/** 弹幕发送字号；[wireSize] 为持久化与接口取值。 */
enum class DanmakuSendFontSize(val wireSize: Int) {
    Small(18),
    Medium(25),
    Large(36),
    ;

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
