package com.yy.myuko.shared.data.prefetch

/** 预读命中率分档：正常预读、仅 Wi-Fi 预读、关闭预读。 */
enum class PrefetchHitTier { Full, WifiOnly, Off }
