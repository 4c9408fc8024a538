package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * 弹幕格子卡片文案：价格文本、会员免费标记、已拥有文本（均可缺省）。
 */
data class DanmakuGridCardCopy(
    val priceText: String?,
    val memberFree: Boolean,
    val ownedText: String?,
)
