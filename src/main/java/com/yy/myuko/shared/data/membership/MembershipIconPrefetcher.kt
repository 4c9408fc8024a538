/*
 * Warms Coil's singleton image loader with every distinct http icon in a membership catalog, each
 * sized for the current display, and reports failures only through logs and a false result.
 * prefetch collects the URLs and per-URL pixel targets from the catalog, resolves the screen
 * density, and runs one concurrent preloadOne per URL. prefetchIfVersionChanged compares the
 * stored prefetched version with catalog.configVersion. When they differ it forces the caches to
 * be overwritten, and it saves the new version only after that forced pass fully succeeds.
 */
package com.yy.myuko.shared.data.membership

import android.content.Context

import coil3.PlatformContext
import coil3.SingletonImageLoader

import com.yy.myuko.component.ktor.SensitiveQueryParams
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.home.PrewarmDisplayMetrics
import com.yy.myuko.shared.data.home.prewarmDisplayMetrics
import com.yy.myuko.shared.data.membership.local.MembershipSettings
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 会员图标预热。
 *
 * 把 catalog 中所有权益 / 等级图标按显示尺寸预加载到 Coil 缓存；
 * 失败只记日志、不抛出。
 *
 * - [prefetch]：forceRefresh=true 时内存与磁盘缓存策略均为 WRITE_ONLY，覆盖旧缓存；
 *   forceRefresh=false 时按默认策略（命中有效缓存直接返回）。
 * - [prefetchIfVersionChanged]：按 catalog.configVersion 记录已预热版本。
 */
class MembershipIconPrefetcher(
    private val platformContext: Context,
    private val settings: MembershipSettings,
) {
    /**
     * 预热 catalog 中全部不重复图标。
     * @param forceRefresh true = 覆盖旧缓存；false = 按默认策略（命中有效缓存跳过）
     * @return true = 全部预热成功（或本就无图标），false = 至少一项失败
     */
    suspend fun prefetch(catalog: MembershipCatalog, forceRefresh: Boolean = false): Boolean {
        val urls = catalog.iconUrls()
        if (urls.isEmpty()) return true
        // Any exception from reading display metrics is swallowed, and a null result or a failure
        // both fall back to PrewarmDisplayMetrics.Fallback.density.
        val density = runCatching { platformContext.prewarmDisplayMetrics()?.density }.getOrNull()
            ?: PrewarmDisplayMetrics.Fallback.density
        val targets = catalog.iconPrefetchTargetsPx(density)
        // 并发加载全部图标，全部成功才返回 true
        return coroutineScope {
            // preloadOne catches every Throwable and turns it into false, so awaitAll collects one
            // Boolean per URL and a single false makes the whole result false.
            urls.map { url ->
                async { preloadOne(url, targets[url] ?: 114, forceRefresh) }
            }.awaitAll().all { it }
        }
    }

    /**
     * 首次预热或 configVersion 变化时强制刷新预热；未变化时按默认缓存策略预热。
     *
     * 有失败时不记录 configVersion，下次仍会强制刷新重试，直到全部成功才记录新版本。
     */
    suspend fun prefetchIfVersionChanged(catalog: MembershipCatalog) {
        val recorded = settings.readPrefetchedIconVersion()
        // A missing record counts as a new version, for example stored "3" against catalog "4"
        // forces a refresh.
        val isFresh = recorded == null || recorded != catalog.configVersion
        val allOk = prefetch(catalog, forceRefresh = isFresh)
        // Non-forced passes never save, and a failed forced pass keeps the old record, so the next
        // call forces again.
        if (isFresh && allOk) {
            // A failed save is swallowed; the only effect is another forced pass next time.
            runCatching { settings.savePrefetchedIconVersion(catalog.configVersion) }
        }
    }

    private suspend fun preloadOne(
        url: String,
        sizePx: Int,
        forceRefresh: Boolean,
    ): Boolean = try {
        val request = membershipIconPrefetchRequest(
            context = platformContext,
            url = url,
            sizePx = sizePx,
            forceRefresh = forceRefresh,
        )
        // The request goes through the process-wide singleton loader, so results land in that
        // loader's shared memory and disk caches.
        val result = SingletonImageLoader.get(PlatformContext.INSTANCE).execute(request)
        // 没有拿到图片视为失败，避免记录已预热版本
        result.image != null
    } catch (t: Throwable) {
        // The URL is masked before logging so its query parameters are not written out in full.
        logger.w(t) { "会员图标预热失败: ${SensitiveQueryParams.mask(url)}" }
        false
    }

    private companion object {
        private val logger = logger("MembershipIconPrefetch")
    }
}
