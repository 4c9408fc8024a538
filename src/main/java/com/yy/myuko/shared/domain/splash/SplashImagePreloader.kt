package com.yy.myuko.shared.domain.splash

/** 开屏图预下载到本地图片缓存。 */
interface SplashImagePreloader {
    /** 下载成功（或已在缓存中）返回 true。 */
    suspend fun preload(url: String): Boolean

    /** 图片是否已在本地缓存。 */
    fun isCached(url: String): Boolean
}
