package com.yy.myuko.shared.presentation.screen.skinstore

/** 商城顶部分类 tab 的图标种类。 */
enum class StoreFigTabIcon { Cards, Font, Danmaku, Mine }
