package com.yy.myuko.shared.presentation.screen.main.home.component.banner

/** 失败归因（不落完整 URL/响应体；用于与「空 url」区分） */
data class BannerImageFailure(
    val reason: BannerImageFailReason,
    val httpCode: Int?,
    val errorClass: String?,
)
