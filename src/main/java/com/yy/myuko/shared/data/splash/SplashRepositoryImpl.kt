/*
 * Splash data source. fetchSplashContent maps the API reply to domain content. The returning-cache
 * and ad-free memo calls convert field by field between domain models and the local entries of
 * SplashCacheSettings. The first-launch flag lives in a separate "appLaunch" settings store. Only
 * the image URL and the display rules pass through the returning cache; a video URL is never
 * stored there.
 */
package com.yy.myuko.shared.data.splash

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.data.splash.api.SplashApi
import com.yy.myuko.shared.data.splash.local.SplashAdFreeMemoEntry
import com.yy.myuko.shared.data.splash.local.SplashCacheEntry
import com.yy.myuko.shared.data.splash.local.SplashCacheSettings
import com.yy.myuko.shared.domain.splash.SplashRepository
import com.yy.myuko.shared.domain.splash.error.SplashError
import com.yy.myuko.shared.domain.splash.model.SplashAdFreeMemo
import com.yy.myuko.shared.domain.splash.model.SplashDataContent

/**
 * [SplashRepository] 的实现：开屏内容走 [SplashApi]（取第一条有素材的），热启缓存与免广备忘存
 * [SplashCacheSettings]，首次启动标记存在 `appLaunch` 设置里。
 */
class SplashRepositoryImpl(
    private val api: SplashApi,
    private val cache: SplashCacheSettings,
    factory: Settings.Factory,
) : SplashRepository {
    private val launchSettings: Settings = factory.create("appLaunch")

    /**
     * Defaults to true, so a fresh install or cleared settings count as a first launch until
     * alreadyFirstLaunch runs.
     */
    override fun isFirstLaunch(): Boolean = launchSettings.getBoolean(KEY_FIRST_LAUNCH, true)

    override fun alreadyFirstLaunch() {
        // Nothing in this class sets the flag back to true.
        launchSettings.putBoolean(KEY_FIRST_LAUNCH, false)
    }

    /**
     * An API failure becomes Generic. Otherwise the first item in server order with a non-blank
     * image or video URL is used. For example, with [no media, video only] the second item is
     * used, and its imageUrl becomes "". When no item has either URL, the result is
     * NoSplashDataError. The display fields are copied unchanged from the chosen item.
     */
    override suspend fun fetchSplashContent(): Either<SplashError, SplashDataContent> =
        api.getSplash().fold(
            ifLeft = { SplashError.Generic(it.toGenericError()).left() },
            ifRight = { data ->
                val item = data.splashList.firstOrNull { !it.image?.url.isNullOrBlank() || !it.video?.url.isNullOrBlank() }
                    ?: return SplashError.NoSplashDataError.left()
                SplashDataContent(
                    imageUrl = item.image?.url.orEmpty(),
                    videoUrl = item.video?.url.orEmpty(),
                    durationSeconds = item.durationSeconds,
                    skipEnabled = item.skipEnabled,
                    showStyle = item.showStyle,
                    showStartTime = item.showStartTime,
                    showEndTime = item.showEndTime,
                ).right()
            },
        )

    /**
     * Null when nothing is cached. videoUrl is not passed, so the rebuilt content takes
     * SplashDataContent's default for it.
     */
    override fun readReturningCache(): SplashDataContent? = cache.read()?.let {
        SplashDataContent(
            imageUrl = it.imageUrl,
            durationSeconds = it.durationSeconds,
            skipEnabled = it.skipEnabled,
            showStyle = it.showStyle,
            showStartTime = it.showStartTime,
            showEndTime = it.showEndTime,
        )
    }

    override fun writeReturningCache(content: SplashDataContent) {
        // Only the image URL and the display fields are written. Any videoUrl in the content is
        // dropped.
        cache.write(
            SplashCacheEntry(
                imageUrl = content.imageUrl,
                durationSeconds = content.durationSeconds,
                skipEnabled = content.skipEnabled,
                showStyle = content.showStyle,
                showStartTime = content.showStartTime,
                showEndTime = content.showEndTime,
            ),
        )
    }

    override fun clearReturningCache() = cache.clear()

    /**
     * Null when no memo is stored; otherwise each field of the entry is copied across in
     * constructor order.
     */
    override fun readSplashAdFreeMemo(): SplashAdFreeMemo? = cache.readAdFreeMemo()?.let {
        SplashAdFreeMemo(it.levelId, it.catalogConfigVersion, it.recordedAtEpochMs, it.noAnswer)
    }

    override fun writeSplashAdFreeMemo(memo: SplashAdFreeMemo) {
        // This is the same four-field mapping as the read, in reverse.
        cache.writeAdFreeMemo(SplashAdFreeMemoEntry(memo.levelId, memo.catalogConfigVersion, memo.recordedAtEpochMs, memo.noAnswer))
    }

    override fun clearSplashAdFreeMemo() = cache.clearAdFreeMemo()

    private companion object {
        const val KEY_FIRST_LAUNCH = "isFirstLaunch"
    }
}
