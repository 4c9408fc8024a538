package com.yy.myuko.feature.danmaku.dfm

/**
 * Drawing-cache statistics of a DFM view. The view keeps none ([MyukoDanmakuTextureView.cacheStats]
 * reads null), so this type only names what that property holds.
 */
internal class DfmCacheStats
