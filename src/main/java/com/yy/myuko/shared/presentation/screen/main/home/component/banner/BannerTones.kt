package com.yy.myuko.shared.presentation.screen.main.home.component.banner

/** 轮播图上页头的色调:深色图配浅色字(Dark),浅色图配深色字(Light)。 */
enum class BannerHeaderTone { Dark, Light }

/** 轮播图片加载失败的原因。 */
enum class BannerImageFailReason(val value: String) { EmptyUrl("empty_url"), Http("http"), OtherException("exception") }
