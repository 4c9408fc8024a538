package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

/**
 * `popup.body` 的 rdic `params_json` 结构：只带 `popupId` + `contentVersion`。
 */
@Serializable
internal data class WebPopupBodyRequest(
    val popupId: String,
    val contentVersion: Int,
)
