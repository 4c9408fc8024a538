/*
 * Takes a list of image URLs and returns only after every request for them has finished or failed.
 */
package com.yy.myuko.shared.data.home

import android.content.Context
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.yy.myuko.shared.domain.home.CategoryImagePrewarmer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 用应用的 coil 单例 loader 并行预取分类页图片到缓存；单张失败不影响其余。
 * JVM 版 coil 只有一个平台上下文（[PlatformContext.INSTANCE]），[context] 不参与取 loader。
 */
class CoilCategoryImagePrewarmer(
    @Suppress("unused") private val context: Context,
) : CategoryImagePrewarmer {
    override suspend fun prewarm(urls: List<String>) {
        val loader = SingletonImageLoader.get(PlatformContext.INSTANCE)
        // coroutineScope makes prewarm suspend until every launched request completes.
        coroutineScope {
            // Blank URLs are skipped and duplicates are fetched once, so ["a", "", "a"] starts a
            // single request.
            urls.filter { it.isNotBlank() }.distinct().forEach { url ->
                launch {
                    try {
                        loader.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build())
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that cancelling prewarm stops the child
                        // requests. Any other failure is swallowed.
                        throw e
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }
}
