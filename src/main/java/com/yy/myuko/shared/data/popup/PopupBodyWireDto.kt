package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

/**
 * CDN 载荷（`web_popup_body` JSON）。正文分三字段传输——`html` + `css` + `js`。
 *
 * 各字段均有缺省值，缺 JSON 字段时 kotlinx.serialization 使用默认值。
 */
@Serializable
internal data class PopupBodyWireDto(
    val popupId: String = "",
    val contentVersion: Int = 0,
    val sha256: String = "",
    val size: Long = 0,
    val html: String = "",
    val css: String = "",
    val js: String = "",
) {
    /** 组三段为 [WebPopupBodyDto]。 */
    fun toBody(): WebPopupBodyDto {
        // size is not passed on; fields missing from the JSON arrive here as empty strings or 0.
        return WebPopupBodyDto(popupId, contentVersion, sha256, html, css, js)
    }
}
