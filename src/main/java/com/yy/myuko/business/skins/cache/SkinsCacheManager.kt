package com.yy.myuko.business.skins.cache

import android.content.Context

import coil3.request.CachePolicy
import coil3.request.ImageRequest

import com.yy.myuko.business.skins.data.models.SkinsAsset
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.component.ktor.SensitiveQueryParams
import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 主题缓存管理器
 *
 * 负责主题资源（如背景图片等）的预加载和完整性验证。
 * 图片加载器由 [SkinsImageLoaderFactory] 提供。
 */
class SkinsCacheManager(
    private val context: Context,
    private val skinsImageLoaderFactory: SkinsImageLoaderFactory,
) {
    private val logger = logger("ThemeCacheManager")

    private val imageLoader by lazy { skinsImageLoaderFactory.getSkinsImageLoader() }

    /**
     * 从内存缓存中清除与 [url] 缓存条目语义等价的条目。
     *
     * @param url 目标资源 URL，按 [skinsStableCacheKey] 规范化后用于匹配
     * @param requireExtras 为 true 时仅清除带有请求 extras 的内存缓存条目
     */
    private fun evictMemory(url: String, requireExtras: Boolean) {
        val memoryCache = imageLoader.memoryCache ?: return
        val stableCacheKey = skinsStableCacheKey(url)
        memoryCache.keys
            .filter { key ->
                key.key == stableCacheKey && (!requireExtras || key.extras.isNotEmpty())
            }
            .forEach { memoryCache.remove(it) }
    }

    /**
     * 从主题配置中提取所有需要缓存的资源
     */
    private fun extractSkinsAssets(skins: SkinsConfig): List<SkinsAsset> {
        return buildList {
            // 首页背景
            add(SkinsAsset.HomeBackground(skins.home.background))

            // 底栏背景
            add(SkinsAsset.BottomBarBackground(skins.bottomBar.background))

            // 导航图标
            skins.bottomBar.navigationItems.forEach { item ->
                add(SkinsAsset.NavigationIcon(item.iconUrl, item.itemId))
                // 选中图标
                item.selectedIconUrl?.let {
                    // The suffix keeps the selected icon's id distinct from the normal icon of the
                    // same item.
                    add(SkinsAsset.NavigationIcon(it, "${item.itemId}_selected"))
                }
            }

            // 播放器图标
            skins.player?.let { player ->
                add(SkinsAsset.PlayerLoadingIcon(player.loadingIcon))
                add(SkinsAsset.PlayerProgressThumb(player.progressThumb))
            }

            skins.me?.let { me ->
                add(SkinsAsset.MeBackground(me.background))
            }

            skins.secondaryPage?.let { secondaryPage ->
                add(SkinsAsset.SecondaryPageBackground(secondaryPage.background))
            }

            skins.task?.let { task ->
                add(SkinsAsset.TaskBackground(task.background))
                task.decorativeImages?.let { add(SkinsAsset.TaskDecorativeImages(it)) }
            }
        }.filter { it.url.startsWith("http", ignoreCase = true) }
    }

    /**
     * 预加载单个资源
     */
    private suspend fun preloadAsset(
        asset: SkinsAsset,
        writeToDisk: Boolean,
        useMemoryCache: Boolean,
    ): Boolean = try {
        val builder = ImageRequest.Builder(context)
            .data(asset.url)
        if (writeToDisk) {
            // WRITE_ONLY skips any existing disk entry, so a forced refresh always fetches from
            // the network and overwrites it.
            builder.diskCachePolicy(CachePolicy.WRITE_ONLY)
        }
        if (useMemoryCache) {
            if (writeToDisk) {
                // Writing without reading memory keeps a stale in-memory image from satisfying the
                // refresh. Without a refresh, the loader's default memory policy applies.
                builder.memoryCachePolicy(CachePolicy.WRITE_ONLY)
            }
        } else {
            // The bitmap is not cached in memory here, so a 64×64 decode keeps the cost small
            // while the fetch still fills the disk cache.
            builder
                .memoryCachePolicy(CachePolicy.DISABLED)
                .size(64, 64)
        }
        val request = builder.build()

        val result = imageLoader.execute(request)
        if (result.image != null) {
            if (writeToDisk) {
                // After a forced refresh, drop in-memory copies under the same normalized key so
                // later loads read the new disk copy. When memory warming is on, only entries with
                // extras are removed, so the entry just written without extras is kept.
                evictMemory(asset.url, requireExtras = useMemoryCache)
            }
            true
        } else {
            logger.w { "预加载资源失败: $asset" }
            false
        }
    } catch (e: Exception) {
        logger.e(e) { "预加载资源失败: $asset" }
        false
    }

    /**
     * 预加载主题的所有资源。
     *
     * 任意一条必需资源加载失败即视为预加载失败，以失败的 [Result] 返回。
     */
    suspend fun preloadSkinsResources(
        skins: SkinsConfig,
        forceRefresh: Boolean = false,
        memoryWarm: SkinsMemoryWarm = SkinsMemoryWarm.All,
    ): Result<Unit> = runCatching {
        logger.d { "开始预加载主题资源: ${skins.skinsName}" }

        requireRequiredResourceStructure(skins)

        val assets = extractSkinsAssets(skins)
        coroutineScope {
            val results = assets.map { asset ->
                async {
                    preloadAsset(
                        asset = asset,
                        writeToDisk = forceRefresh,
                        useMemoryCache = memoryWarm == SkinsMemoryWarm.All,
                    )
                }
            }.awaitAll()

            // awaitAll returns results in the order of the assets, so zip pairs each asset with
            // its own result.
            val failed = assets.zip(results).filterNot { it.second }.map { it.first }
            val requiredFailed = failed.count { it.isRequiredFor(skins) }
            val optionalFailed = failed.count { !it.isRequiredFor(skins) }
            // Optional failures alone never fail the preload; they are only logged per asset.
            if (requiredFailed > 0) {
                logger.w {
                    "预加载完成，${optionalFailed + requiredFailed} 个资源加载失败，" +
                        "其中必需资源 $requiredFailed 个"
                }
                val failedRequiredKeys = failed
                    .filter { it.isRequiredFor(skins) }
                    .joinToString { it.slotKey() }
                // The thrown exception is caught by runCatching and returned as a failed Result.
                error(
                    "预加载主题资源失败: ${skins.skinsName}(${skins.skinsId}), " +
                            "必需资源下载失败: $failedRequiredKeys",
                )
            }

            logger.d { "主题资源预加载完成，共 ${assets.size} 个" }
        }
    }

    /**
     * 验证主题资源完整性
     */
    fun verifySkinsResources(skins: SkinsConfig): List<SkinsAsset> {
        logger.d { "验证主题资源完整性: ${skins.skinsName}" }

        val assets = extractSkinsAssets(skins)
        val missing = mutableListOf<SkinsAsset>()

        for (asset in assets) {
            val cacheKey = skinsStableCacheKey(asset.url)
            // This uses the same normalized key as memory eviction. The list is empty when every
            // asset is on disk.
            val snapshot = imageLoader.diskCache?.openSnapshot(cacheKey)

            if (snapshot == null) {
                // Query parameters are masked before logging.
                logger.w { "资源缺失: ${SensitiveQueryParams.mask(asset.url)}" }
                missing.add(asset)
            } else {
                // 关闭快照防止文件描述符泄露
                snapshot.close()
            }
        }

        return missing
    }

}
