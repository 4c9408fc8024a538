/*
 * Decides on warm start which cached splash to show, checking in order that a cache exists, the
 * image url is not blank, the time window allows display, and the image is stored locally.
 */
package com.yy.myuko.shared.domain.splash.usecase

import com.yy.myuko.shared.domain.splash.SplashImagePreloader
import com.yy.myuko.shared.domain.splash.SplashRepository

/**
 * 热启开屏候选：缓存内容在展示时间窗内且图片已在本地时命中；图片不在本地时只回传时长/可跳过；
 * 无缓存、无图片地址或不在时间窗内时为 [ReturningSplashLookup.None]。
 */
class GetCachedReturningSplashUseCase(
    private val repository: SplashRepository,
    private val validator: SplashTimeWindowValidator,
    private val imagePreloader: SplashImagePreloader,
) {
    /**
     * The caller supplies nowMillis, so the window check uses the caller's clock.
     */
    fun lookup(nowMillis: Long): ReturningSplashLookup {
        val content = repository.readReturningCache() ?: return ReturningSplashLookup.None
        // A blank image url counts the same as having no cache.
        if (content.imageUrl.isBlank()) return ReturningSplashLookup.None
        if (!validator.isDisplayable(content.showStyle, content.showStartTime, content.showEndTime, nowMillis)) {
            return ReturningSplashLookup.None
        }
        // When the window passes but the image is not stored locally, ConfigOnly still hands back
        // the duration and the skip setting.
        return if (imagePreloader.isCached(content.imageUrl)) {
            ReturningSplashLookup.Hit(content)
        } else {
            ReturningSplashLookup.ConfigOnly(content.durationSeconds, content.skipEnabled)
        }
    }
}
