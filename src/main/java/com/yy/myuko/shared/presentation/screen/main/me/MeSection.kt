package com.yy.myuko.shared.presentation.screen.main.me

/** 「我的」页一个区块(收藏、历史)的加载状态。 */
enum class MeSectionLoad { Idle, Loading, Loaded, Failed }
