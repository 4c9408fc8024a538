/*
 * Warms the shared image cache for a configured cover URL once per distinct URL. A small settings
 * store remembers the last URL that loaded.
 */
package com.yy.myuko.shared.data.config

import android.content.Context
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.SensitiveQueryParams
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CancellationException

/**
 * 兜底封面预取：把配置下发的默认目录封面预热进应用的 coil 单例缓存。
 *
 * 按 url 记录已预热过的封面；url 未变化时不再请求，预热失败时不记录，下次仍会重试。
 * 这里的 JVM 版 coil 只有一个平台上下文（[PlatformContext.INSTANCE]），[context] 不参与取 loader。
 */
class FallbackCoverPrefetcher(
    @Suppress("unused") private val context: Context,
    settingsFactory: Settings.Factory,
) {
    /**
     * Holds a single entry, the last URL whose preload succeeded.
     */
    private val store = settingsFactory.create("fallback_cover")

    /** [url] 为空或与上次预热成功的地址相同时不做事；否则预热并在成功后记录该地址。 */
    suspend fun prefetchIfChanged(url: String?) {
        if (url.isNullOrBlank()) return
        // A repeat of the stored URL returns with no request; any other URL is tried, including
        // one that failed before.
        if (store.getStringOrNull(PREFETCHED_URL) == url) return
        if (preload(url)) store.putString(PREFETCHED_URL, url)
    }

    /**
     * Success means the loader produced an image; a result without one, or any thrown error,
     * counts as failure.
     */
    private suspend fun preload(url: String): Boolean = try {
        val loader = SingletonImageLoader.get(PlatformContext.INSTANCE)
        loader.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build()).image != null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops and the URL is not recorded.
        throw e
    } catch (t: Throwable) {
        // The URL is passed through SensitiveQueryParams.mask before it reaches the log.
        log.w(t) { "兜底封面预热失败: ${SensitiveQueryParams.mask(url)}" }
        false
    }

    private companion object {
        const val PREFETCHED_URL = "v1:prefetchedUrl"
        val log = logger("FallbackCoverPrefetch")
    }
}
