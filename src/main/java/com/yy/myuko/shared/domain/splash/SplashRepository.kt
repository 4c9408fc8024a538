/*
 * Holds the splash state kept on the device (the first-launch flag, the returning splash cache and
 * the ad-free memo) plus the server fetch.
 */
package com.yy.myuko.shared.domain.splash

import arrow.core.Either
import com.yy.myuko.shared.domain.splash.error.SplashError
import com.yy.myuko.shared.domain.splash.model.SplashAdFreeMemo
import com.yy.myuko.shared.domain.splash.model.SplashDataContent

/** 开屏：首次启动标记、热启开屏缓存与免广备忘。实现在 data 层。 */
interface SplashRepository {
    fun isFirstLaunch(): Boolean

    /** 记下已完成首次启动。 */
    fun alreadyFirstLaunch()

    /** 从服务端取开屏内容。 */
    suspend fun fetchSplashContent(): Either<SplashError, SplashDataContent>

    /**
     * Read by GetCachedReturningSplashUseCase; null means nothing is cached.
     */
    fun readReturningCache(): SplashDataContent?

    fun writeReturningCache(content: SplashDataContent)

    fun clearReturningCache()

    /**
     * null when no memo is stored.
     */
    fun readSplashAdFreeMemo(): SplashAdFreeMemo?

    fun writeSplashAdFreeMemo(memo: SplashAdFreeMemo)

    fun clearSplashAdFreeMemo()
}
