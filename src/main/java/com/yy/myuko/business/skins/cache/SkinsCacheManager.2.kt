package com.yy.myuko.business.skins.cache

import com.yy.myuko.business.skins.data.models.SkinsAsset
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.REQUIRED_SKINS_NAVIGATION_IDS
import com.yy.myuko.business.skins.data.models.canonicalNavigationItemId
import com.yy.myuko.core.platform.logger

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
    val gate = skinsImageLoaderFactory.bundledMemoryGate
    // With no target or no bundled skins, every block is lifted and the cache is left untouched;
    // the function returns 0.
    if (target == null || bundled.isEmpty()) {
        gate.setBlockedKeys(emptySet())
        return 0
    }
    // Keys that keep also uses are never blocked or evicted, so an image shared with the kept skin
    // stays in memory.
    val keepKeys = keep?.toCacheAssets().orEmpty()
        .mapTo(HashSet()) { skinsStableCacheKey(it.url) }
    val remoteOnlyKeys = bundled.asSequence()
        .flatMap { it.toCacheAssets().asSequence() }
        .map { skinsStableCacheKey(it.url) }
        .filterTo(HashSet()) { it !in keepKeys }
    gate.setBlockedKeys(remoteOnlyKeys)

    // Reading skinsImageLoader creates the loader, and with it the HttpClient, if neither exists
    // yet.
    val cache = skinsImageLoaderFactory.skinsImageLoader.memoryCache
    val memoryKeys = if (cache != null && remoteOnlyKeys.isNotEmpty()) {
        // The matching keys are copied into a list first, so entries are removed after the key set
        // has been read, not while iterating it.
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
    // This counts entries actually removed, not blocked keys: 12 blocked keys with 3 of them in
    // memory returns 3.
    return memoryKeys.size
}

private fun hasRequiredNavigationSlot(config: SkinsConfig, slotKey: String): Boolean {
    // For example, "bottomBar.nav.home.selectedIcon" gives itemId "home.selectedIcon", selected =
    // true, and then looks up canonicalNavigationItemId("home").
    val itemId = slotKey.removePrefix("bottomBar.nav.")
    val selected = itemId.endsWith(".selectedIcon")
    val canonical = canonicalNavigationItemId(
        itemId.removeSuffix(".selectedIcon").removeSuffix(".icon"),
    )
    // A navigation item that is not present counts as a missing slot.
    val item = config.bottomBar.navigationItems.find { it.itemId == canonical }
    return if (selected) {
        !item?.selectedIconUrl.isNullOrBlank()
    } else {
        !item?.iconUrl.isNullOrBlank()
    }
}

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
        // Slot names this function does not recognise count as present, so they never add to the
        // missing list.
        if (slot.startsWith("bottomBar.nav.")) hasRequiredNavigationSlot(config, slot) else true
    }
}

/** 契约版本为 1 且声明了必需槽位时，位于必需槽位中的可选资源也视为必需。 */
fun SkinsAsset.isRequiredFor(skins: SkinsConfig): Boolean {
    val requiredSlotKeys = skins.requiredSlotKeys
    val contractVersion = skins.integrityContractVersion
    // Under any other contract version, or with no required-slot list, only isOptional decides.
    if (contractVersion != 1 || requiredSlotKeys == null) {
        return !isOptional
    }
    return !isOptional || slotKey(this) in requiredSlotKeys
}

/** 客户端最低结构门禁。 */
fun SkinsConfig.missingRequiredResourceFields(): List<String> {
    val missing = mutableListOf<String>()
    if (home.background.isBlank()) missing += "home.background"
    if (bottomBar.background.isBlank()) missing += "bottomBar.background"

    val navigationById = bottomBar.navigationItems.associateBy { it.itemId }
    REQUIRED_SKINS_NAVIGATION_IDS.forEach { itemId ->
        val slotName = if (itemId == "new_film") "newFilm" else itemId
        val item = navigationById[itemId]
        if (item == null || item.iconUrl.isBlank()) missing += "bottomBar.nav.$slotName.icon"
        if (item?.selectedIconUrl.isNullOrBlank()) missing += "bottomBar.nav.$slotName.selectedIcon"
    }

    if (player?.resolvedStaticLoadingIcon.isNullOrBlank()) missing += "player.loadingIcon"
    if (player?.progressThumb.isNullOrBlank()) missing += "player.progressThumb"
    if (me?.background.isNullOrBlank()) missing += "me.background"
    if (secondaryPage?.background.isNullOrBlank()) missing += "secondaryPage.background"
    if (task?.background.isNullOrBlank()) missing += "task.background"

    // The slots above are always checked; loadingAnimation and loading.* become required only
    // through requiredSlotKeys. The contains check keeps a slot from being reported twice.
    requiredSlotKeys?.forEach { slot ->
        if (!hasRequiredSlot(this, slot) && slot !in missing) missing += slot
    }

    return missing
}

fun SkinsConfig.requireRequiredResourceStructure(): SkinsConfig {
    val missing = missingRequiredResourceFields()
    // Throws IllegalStateException that lists every missing field at once; returns the receiver so
    // calls can be chained.
    check(missing.isEmpty()) {
        "主题必需资源结构不完整: ${skinsName}(${skinsId}), 缺失字段: ${missing.joinToString()}"
    }
    return this
}

private fun slotKey(asset: SkinsAsset): String = when (asset) {
    is SkinsAsset.HomeBackground -> "home.background"
    is SkinsAsset.BottomBarBackground -> "bottomBar.background"
    is SkinsAsset.NavigationIcon -> {
        // For example, "home_selected" maps to "bottomBar.nav.home.selectedIcon" and "home" maps
        // to "bottomBar.nav.home.icon".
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
    // These two are always added, even when the URL is blank.
    add(SkinsAsset.HomeBackground(home.background))
    add(SkinsAsset.BottomBarBackground(bottomBar.background))
    bottomBar.navigationItems.forEach { item ->
        add(SkinsAsset.NavigationIcon(item.iconUrl, item.itemId))
        item.selectedIconUrl?.let {
            // The "_selected" suffix is what slotKey uses to tell selected icons from normal ones.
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
    // This includes both normal and selected navigation icons.
    SkinsMemoryWarm.FirstScreen -> this is SkinsAsset.HomeBackground ||
        this is SkinsAsset.BottomBarBackground ||
        this is SkinsAsset.NavigationIcon ||
        this is SkinsAsset.PlayerLoadingIcon ||
        this is SkinsAsset.PlayerProgressThumb
}
