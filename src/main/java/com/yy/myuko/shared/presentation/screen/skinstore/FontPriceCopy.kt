package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * 字体卡价格文案。
 */
data class FontPriceCopy(
    /** 价格硬币数，无价格时为 null。 */
    val coin: Long?,
    /** 会员免费标记。 */
    val memberFree: Boolean,
    /** 价格后缀，可缺省。 */
    val suffix: String?,
    /** 状态文案，可缺省。 */
    val statusText: String?,
)
