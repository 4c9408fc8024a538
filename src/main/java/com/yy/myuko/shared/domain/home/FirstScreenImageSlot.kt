package com.yy.myuko.shared.domain.home

/** 首屏图片所在位置。 */
enum class FirstScreenImageSlot { Banner, VerticalCover, HorizontalCover }
