/*
 * Carries danmaku display settings and the defaults used when sending a danmaku. Every field has a
 * default, so DanmakuConfig() alone is a complete configuration.
 */
package com.yy.myuko.shared.domain.danmaku.model

data class DanmakuConfig(
    val enabled: Boolean = true,
    val opacity: Float = 0.8f,
    val fontSizeSp: Float = 18f,
    val displayArea: Float = 1f,
    /** 滚动弹幕飞行速度（dp/秒）。 */
    val speedDpPerSecond: Float = 88f,
    val blockedWords: List<String> = emptyList(),
    val blockedWordsEnabled: Boolean = false,
    // ── 发送弹幕默认值 ──
    val sendColorHex: String = "#FFFFFF", // 默认白色
    val sendFontSize: Int = 25,
    val sendPosition: String = "scroll",
    val sendSkinId: String? = null,
    val sendSkinOwner: String? = null,
    val typeBlock: DanmakuTypeBlock = DanmakuTypeBlock(),
    val preventOverlap: Boolean = true,
)
