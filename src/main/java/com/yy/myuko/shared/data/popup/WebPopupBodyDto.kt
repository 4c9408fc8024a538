package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

/** 一份 Web 弹窗正文：html、css、js 三段，连同所属弹窗、内容版本与 sha256。 */
@Serializable
data class WebPopupBodyDto(
    val popupId: String,
    val contentVersion: Int,
    val sha256: String,
    val html: String,
    val css: String,
    val js: String,
)
