/*
 * Preloads and checks a theme's image assets through one shared Coil loader from
 * SkinsImageLoaderFactory. Preloading first enforces the config's structural gate, then fetches
 * every http asset concurrently, and fails as a whole if any asset judged required by
 * isRequiredFor fails. Verification probes the disk cache under each asset's stable key and
 * returns the assets with no entry. Bundled eviction turns bundled themes into stable keys, drops
 * those the kept theme also uses, installs the rest in the factory's memory gate and removes them
 * from memory. Slot keys such as "bottomBar.nav.home.icon" link assets to the structure checks and
 * to the slots a config declares as required.
 */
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
import com.yy.myuko.business.skins.data.models.REQUIRED_SKINS_NAVIGATION_IDS
import com.yy.myuko.business.skins.data.models.canonicalNavigationItemId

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

    /**
     * Lazy, so the factory's loader is read only on first use; every method in the class then
     * shares that one instance.
     */
    private val imageLoader by lazy { skinsImageLoaderFactory.skinsImageLoader }

    /**
     * 从内存缓存中清除与 [url] 缓存条目语义等价的条目。
     *
     * @param url 目标资源 URL，按 [skinsStableCacheKey] 规范化后用于匹配
     * @param requireExtras 为 true 时仅清除带有请求 extras 的内存缓存条目
     */
    private fun evictMemory(url: String, requireExtras: Boolean) {
        // With no memory cache configured there is nothing to evict.
        val memoryCache = imageLoader.memoryCache ?: return
        val stableCacheKey = skinsStableCacheKey(url)
        // Matching is on the key string alone, so entries for the same URL with any extras are
        // candidates; filter copies the matches into a list before any removal.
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
        // The closing filter keeps only URLs starting with "http" in any case, so blank or local
        // paths are never preloaded or verified.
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
                    // The "_selected" suffix is what slotKey strips back off, e.g. item "home"
                    // gives "home_selected" and then "bottomBar.nav.home.selectedIcon".
                    add(SkinsAsset.NavigationIcon(it, "${item.itemId}_selected"))
                }
            }

            // 播放器图标
            skins.player?.let { player ->
                add(SkinsAsset.PlayerLoadingIcon(player.loadingIcon))
                // For the player, only these two assets are listed here; the loading animation and
                // the loading page assets that toCacheAssets lists are not preloaded.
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
        // Requests are built on the factory's platform context, not on this class's context field.
        val builder = ImageRequest.Builder(skinsImageLoaderFactory.platformContext)
            .data(asset.url)
        // WRITE_ONLY skips reading any existing disk entry, so a forced refresh downloads again
        // and overwrites it; otherwise the loader's default policy may serve a cached copy.
        if (writeToDisk) {
            builder.diskCachePolicy(CachePolicy.WRITE_ONLY)
        }
        // Policy matrix: warm and refresh give memory WRITE_ONLY; warm without refresh keeps the
        // default memory policy; no warming disables memory and decodes at 64x64 to keep the
        // decode small.
        if (useMemoryCache) {
            if (writeToDisk) {
                builder.memoryCachePolicy(CachePolicy.WRITE_ONLY)
            }
        } else {
            builder
                .memoryCachePolicy(CachePolicy.DISABLED)
                .size(64, 64)
        }
        val request = builder.build()

        val result = imageLoader.execute(request)
        if (result.image != null) {
            if (writeToDisk) {
                // Clears memory entries sharing the stable key after a refresh; with warming on,
                // only entries carrying extras are removed, with warming off every matching entry
                // is.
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

        // Throws before any network work if the structure is incomplete; runCatching turns that
        // into a failed Result.
        skins.requireRequiredResourceStructure()

        val assets = extractSkinsAssets(skins)
        // coroutineScope waits for every async child, and awaitAll keeps results in asset order,
        // which the zip below depends on.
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

            val failed = assets.zip(results).filterNot { it.second }.map { it.first }
            val requiredFailed = failed.count { it.isRequiredFor(skins) }
            val optionalFailed = failed.count { !it.isRequiredFor(skins) }
            // Failures of only non-required assets fall through to the success log and yield a
            // successful Result.
            if (requiredFailed > 0) {
                logger.w {
                    "预加载完成，${optionalFailed + requiredFailed} 个资源加载失败，" +
                        "其中必需资源 $requiredFailed 个"
                }
                // Lists slot keys rather than URLs, e.g. "home.background,
                // bottomBar.nav.home.icon".
                val failedRequiredKeys = failed
                    .filter { it.isRequiredFor(skins) }
                    .joinToString { slotKey(it) }
                // error throws IllegalStateException, which runCatching wraps as the failed
                // Result.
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
            // If the loader has no disk cache, snapshot is null and every asset is reported
            // missing.
            val snapshot = imageLoader.diskCache?.openSnapshot(cacheKey)

            if (snapshot == null) {
                // Query parameters are masked before the URL is logged.
                logger.w { "资源缺失: ${SensitiveQueryParams.mask(asset.url)}" }
                missing.add(asset)
            } else {
                // 关闭快照防止文件描述符泄露
                snapshot.close()
            }
        }

        // An empty list means every http asset has a disk entry.
        return missing
    }

}

private val bundledEvictLog by lazy { logger("SkinsBundledEvict") }

/**
 * 从当前进程 Coil 内存中清除内置主题资源（[keep] 中用到的除外），并阻断其后续命中。
 * 缓存 key 由 [skinsStableCacheKey] 从 URL 计算；被阻断的 key 写入
 * [SkinsImageLoaderFactory.bundledMemoryGate]。
 */
fun evictBundledSkinsFromMemory(
    skinsImageLoaderFactory: SkinsImageLoaderFactory,
    bundled: Collection<SkinsConfig>,
    target: SkinsConfig?,
    keep: SkinsConfig?,
): Int {
    // Each call replaces the gate's blocked set as a whole rather than adding to it.
    val gate = skinsImageLoaderFactory.bundledMemoryGate
    // Without a target or bundled themes, blocking is cleared and nothing is removed.
    if (target == null || bundled.isEmpty()) {
        gate.setBlockedKeys(emptySet())
        return 0
    }
    // Example: bundled assets with keys A and B, and keep uses B, so the blocked set is {A}.
    val keepKeys = keep?.toCacheAssets().orEmpty()
        .mapTo(HashSet()) { skinsStableCacheKey(it.url) }
    val remoteOnlyKeys = bundled.asSequence()
        .flatMap { it.toCacheAssets().asSequence() }
        .map { skinsStableCacheKey(it.url) }
        .filterTo(HashSet()) { it !in keepKeys }
    gate.setBlockedKeys(remoteOnlyKeys)

    val cache = skinsImageLoaderFactory.skinsImageLoader.memoryCache
    // The memory scan is skipped when there is no cache or nothing to block.
    val memoryKeys = if (cache != null && remoteOnlyKeys.isNotEmpty()) {
        cache.keys.filter { it.key in remoteOnlyKeys }
    } else {
        emptyList()
    }
    for (key in memoryKeys) {
        cache?.remove(key)
    }
    bundledEvictLog.d {
        "event=skins_bundled_evict server=${target.skinsId} blocked=${remoteOnlyKeys.size} entries=${memoryKeys.size}"
    }
    // Returns the count of removed memory entries, not the blocked key count.
    return memoryKeys.size
}

/**
 * Example: "bottomBar.nav.newFilm.selectedIcon" gives itemId "newFilm.selectedIcon", selected
 * true, and base "newFilm" passed to canonicalNavigationItemId for lookup; a missing item counts
 * as absent.
 */
private fun hasRequiredNavigationSlot(config: SkinsConfig, slotKey: String): Boolean {
    val itemId = slotKey.removePrefix("bottomBar.nav.")
    val selected = itemId.endsWith(".selectedIcon")
    val canonical = canonicalNavigationItemId(
        itemId.removeSuffix(".selectedIcon").removeSuffix(".icon"),
    )
    val item = config.bottomBar.navigationItems.find { it.itemId == canonical }
    return if (selected) {
        !item?.selectedIconUrl.isNullOrBlank()
    } else {
        !item?.iconUrl.isNullOrBlank()
    }
}

/**
 * Declared slot names not listed here and not under "bottomBar.nav." count as present, so they
 * never fail the gate.
 */
private fun hasRequiredSlot(config: SkinsConfig, slot: String): Boolean = when (slot) {
    "home.background" -> config.home.background.isNotBlank()
    "bottomBar.background" -> config.bottomBar.background.isNotBlank()
    "player.loadingIcon" -> !config.player?.resolvedStaticLoadingIcon.isNullOrBlank()
    "player.progressThumb" -> !config.player?.progressThumb.isNullOrBlank()
    "player.loadingAnimation" -> !config.player?.resolvedLoadingAnimation.isNullOrBlank()
    "loading.page" -> !config.loading?.page.isNullOrBlank()
    "loading.search" -> !config.loading?.search.isNullOrBlank()
    "loading.refresh" -> !config.loading?.refresh.isNullOrBlank()
    "me.background" -> !config.me?.background.isNullOrBlank()
    "secondaryPage.background" -> !config.secondaryPage?.background.isNullOrBlank()
    "task.background" -> !config.task?.background.isNullOrBlank()
    "task.decorativeImages" -> !config.task?.decorativeImages.isNullOrBlank()
    "primaryColor" -> config.primaryColor.isNotBlank()
    else -> {
        if (slot.startsWith("bottomBar.nav.")) hasRequiredNavigationSlot(config, slot) else true
    }
}

/** 契约版本为 1 且声明了必需槽位时，位于必需槽位中的可选资源也视为必需。 */
fun SkinsAsset.isRequiredFor(skins: SkinsConfig): Boolean {
    // Without contract version 1 and a declared slot list, only isOptional decides; otherwise an
    // asset with isOptional true becomes required when its slotKey is in the list.
    val requiredSlotKeys = skins.requiredSlotKeys
    val contractVersion = skins.integrityContractVersion
    if (contractVersion != 1 || requiredSlotKeys == null) {
        return !isOptional
    }
    return !isOptional || slotKey(this) in requiredSlotKeys
}

/** 客户端最低结构门禁。 */
fun SkinsConfig.missingRequiredResourceFields(): List<String> {
    // These baseline fields are checked whatever slots the config declares.
    val missing = mutableListOf<String>()
    if (home.background.isBlank()) missing += "home.background"
    if (bottomBar.background.isBlank()) missing += "bottomBar.background"

    val navigationById = bottomBar.navigationItems.associateBy { it.itemId }
    REQUIRED_SKINS_NAVIGATION_IDS.forEach { itemId ->
        val slotName = if (itemId == "new_film") "newFilm" else itemId
        val item = navigationById[itemId]
        // A missing item adds both its icon and its selectedIcon entries.
        if (item == null || item.iconUrl.isBlank()) missing += "bottomBar.nav.$slotName.icon"
        if (item?.selectedIconUrl.isNullOrBlank()) missing += "bottomBar.nav.$slotName.selectedIcon"
    }

    if (player?.resolvedStaticLoadingIcon.isNullOrBlank()) missing += "player.loadingIcon"
    if (player?.progressThumb.isNullOrBlank()) missing += "player.progressThumb"
    if (me?.background.isNullOrBlank()) missing += "me.background"
    if (secondaryPage?.background.isNullOrBlank()) missing += "secondaryPage.background"
    if (task?.background.isNullOrBlank()) missing += "task.background"

    // Declared slots are appended only when absent from the config and not already listed, so no
    // name appears twice.
    requiredSlotKeys?.forEach { slot ->
        if (!hasRequiredSlot(this, slot) && slot !in missing) missing += slot
    }

    return missing
}

/**
 * Returns the receiver for chaining; an incomplete config throws IllegalStateException naming
 * every missing field.
 */
fun SkinsConfig.requireRequiredResourceStructure(): SkinsConfig {
    val missing = missingRequiredResourceFields()
    check(missing.isEmpty()) {
        "主题必需资源结构不完整: ${skinsName}(${skinsId}), 缺失字段: ${missing.joinToString()}"
    }
    return this
}

/**
 * Written as a when expression with no else, so every SkinsAsset subtype needs a branch here.
 */
private fun slotKey(asset: SkinsAsset): String = when (asset) {
    is SkinsAsset.HomeBackground -> "home.background"
    is SkinsAsset.BottomBarBackground -> "bottomBar.background"
    is SkinsAsset.NavigationIcon -> {
        // The itemId is used as stored, e.g. "home_selected" maps to
        // "bottomBar.nav.home.selectedIcon"; it is not canonicalized here as
        // hasRequiredNavigationSlot does.
        val slotName = asset.itemId.removeSuffix("_selected")
        val isSelected = asset.itemId.endsWith("_selected")
        "bottomBar.nav.$slotName.${if (isSelected) "selectedIcon" else "icon"}"
    }
    is SkinsAsset.PlayerLoadingIcon -> "player.loadingIcon"
    is SkinsAsset.PlayerLoadingAnimation -> "player.loadingAnimation"
    is SkinsAsset.PlayerProgressThumb -> "player.progressThumb"
    is SkinsAsset.MeBackground -> "me.background"
    is SkinsAsset.SecondaryPageBackground -> "secondaryPage.background"
    is SkinsAsset.TaskBackground -> "task.background"
    is SkinsAsset.TaskDecorativeImages -> "task.decorativeImages"
    is SkinsAsset.PageLoading -> "loading.page"
    is SkinsAsset.SearchLoading -> "loading.search"
    is SkinsAsset.RefreshLoading -> "loading.refresh"
}

/**
 * 把主题配置转换为可缓存的资源来源清单。
 *
 * @receiver 主题配置。
 * @return 结构化资源来源列表。
 */
fun SkinsConfig.toCacheAssets(): List<SkinsAsset> = buildList {
    // Unlike extractSkinsAssets, nothing is filtered by scheme and loading animation and loading
    // page assets are included; bundled eviction builds its keys from this list.
    add(SkinsAsset.HomeBackground(home.background))
    add(SkinsAsset.BottomBarBackground(bottomBar.background))
    bottomBar.navigationItems.forEach { item ->
        add(SkinsAsset.NavigationIcon(item.iconUrl, item.itemId))
        item.selectedIconUrl?.let {
            add(SkinsAsset.NavigationIcon(it, "${item.itemId}_selected"))
        }
    }
    player?.let { player ->
        player.resolvedStaticLoadingIcon?.let { add(SkinsAsset.PlayerLoadingIcon(it)) }
        player.resolvedLoadingAnimation?.let { add(SkinsAsset.PlayerLoadingAnimation(it)) }
        add(SkinsAsset.PlayerProgressThumb(player.progressThumb))
    }
    loading?.page?.let { add(SkinsAsset.PageLoading(it)) }
    loading?.search?.let { add(SkinsAsset.SearchLoading(it)) }
    loading?.refresh?.let { add(SkinsAsset.RefreshLoading(it)) }
    me?.let { add(SkinsAsset.MeBackground(it.background)) }
    secondaryPage?.let { add(SkinsAsset.SecondaryPageBackground(it.background)) }
    task?.let {
        add(SkinsAsset.TaskBackground(it.background))
        it.decorativeImages?.let { url -> add(SkinsAsset.TaskDecorativeImages(url)) }
    }
}

/**
 * 判断当前资源是否应写入显式内存预热队列。
 *
 * @receiver 资源来源。
 * @param mode 内存预热策略。
 * @return true 表示允许队列写入内存。
 */
fun SkinsAsset.warmsMemory(mode: SkinsMemoryWarm): Boolean = when (mode) {
    SkinsMemoryWarm.All -> true
    SkinsMemoryWarm.None -> false
    // FirstScreen warms only these five asset types; e.g. MeBackground or TaskBackground returns
    // false.
    SkinsMemoryWarm.FirstScreen -> this is SkinsAsset.HomeBackground ||
        this is SkinsAsset.BottomBarBackground ||
        this is SkinsAsset.NavigationIcon ||
        this is SkinsAsset.PlayerLoadingIcon ||
        this is SkinsAsset.PlayerProgressThumb
}
