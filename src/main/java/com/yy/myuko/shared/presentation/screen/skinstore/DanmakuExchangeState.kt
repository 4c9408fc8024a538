package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * 弹幕兑换按钮状态：[short] = 是否短标签；freeForMember = 会员是否免费；
 * payCoin = 所需硬币（无则 null）；payLabel = 按钮文案；payEnabled = 是否可支付。
 */
internal data class DanmakuExchangeState(
    val short: Boolean,
    private val freeForMember: Boolean,
    val payCoin: Long?,
    val payLabel: String,
    val payEnabled: Boolean,
)
