package com.yy.myuko.shared.domain.ad

/** 全屏广告请求所用的广告位（[AdSlot.isFullScreen] 为 true 的 slot）。 */
typealias FullScreenAdSlot = AdSlot
