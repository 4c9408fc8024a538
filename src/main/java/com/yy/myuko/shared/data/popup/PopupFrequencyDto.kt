package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

/** 弹窗展示频次：[type]（如 once / daily / always）与周期内最多次数 [times]（0 为不限）。 */
@Serializable
data class PopupFrequencyDto(
    val type: String = "",
    val times: Int = 0,
)
