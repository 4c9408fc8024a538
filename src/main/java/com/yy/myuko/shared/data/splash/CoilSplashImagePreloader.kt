/*
 * Warms a splash image into coil's caches and checks the disk cache for it, both through the app's
 * singleton image loader.
 */
package com.yy.myuko.shared.data.splash

import android.content.Context
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.splash.SplashImagePreloader
import kotlinx.coroutines.CancellationException

/**
 * 用应用的 coil 单例 loader 预热开屏图片到磁盘 / 内存缓存。
 * 这里的 JVM 版 coil 只有一个平台上下文（[PlatformContext.INSTANCE]），[context] 不参与取 loader。
 */
class CoilSplashImagePreloader(
    @Suppress("unused") private val context: Context,
) : SplashImagePreloader {
    /**
     * This is a getter, so the singleton is looked up on every use.
     */
    private val loader get() = SingletonImageLoader.get(PlatformContext.INSTANCE)

    /**
     * Returns true only when the request produced an image. Any other failure is logged and
     * returns false.
     */
    override suspend fun preload(url: String): Boolean = try {
        loader.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build()).image != null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not turned into a false result.
        throw e
    } catch (t: Throwable) {
        log.w(t) { "开屏图片预热失败" }
        false
    }

    /**
     * Checks the disk cache only, keyed by the URL string; the snapshot is closed at once. With no
     * disk cache, the result is false.
     */
    override fun isCached(url: String): Boolean =
        loader.diskCache?.openSnapshot(url)?.use { true } ?: false

    private companion object {
        val log = logger("SplashPreload")
    }
}
