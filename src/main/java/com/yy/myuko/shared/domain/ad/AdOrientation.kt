package com.yy.myuko.shared.domain.ad

/** 广告展示方向（竖屏/横屏），决定取哪个 placementId。 */
enum class AdOrientation { Portrait, Landscape }
