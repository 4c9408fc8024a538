/*
 * Loads the built-in light and dark skin bundles from compose resources and publishes them as a
 * map keyed by dark mode. preload picks either modeLoader or load, calls it for "light" and then
 * "dark", and replaces the StateFlow value once with the finished map, so collectors see the empty
 * initial map and then the result. load reads skin.json, decodes it into DefaultSkinMeta, probes
 * the optional images through resolveOptionalResourceUri, and hands everything to the pure
 * buildConfig, which maps fixed file names to URIs. A missing skin.json, or any exception while
 * decoding or building, yields null for that mode rather than a partial config.
 */
package com.yy.myuko.business.skins.data.local

import com.yy.myuko.business.skins.Res
import com.yy.myuko.business.skins.data.models.BottomBarSkins
import com.yy.myuko.business.skins.data.models.DefaultSkinMeta
import com.yy.myuko.business.skins.data.models.HomeSkins
import com.yy.myuko.business.skins.data.models.LoadingSkins
import com.yy.myuko.business.skins.data.models.MeSkins
import com.yy.myuko.business.skins.data.models.NavigationItemSkins
import com.yy.myuko.business.skins.data.models.PlayerSkins
import com.yy.myuko.business.skins.data.models.SecondaryPageSkins
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.TaskSkins
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.MissingResourceException

/**
 * 内建于 composeResources 的默认皮肤：从 `files/default_skin/light` 与 `files/default_skin/dark`
 * 读取 `skin.json` 与配套图片，预加载后经 [defaults] 按亮暗模式暴露。
 *
 * 只加载 **light/dark** 两份；读不到或解析失败的模式不会出现在 [defaults] 中。
 *
 * 实际的读取与解码由 [modeLoader] 提供，为 null 时走 [load]。
 */
@OptIn(ExperimentalResourceApi::class)
class DefaultSkinSource(private val json: Json) {

    private val logger = logger("DefaultSkinSource")

    /**
     * Starts empty, so until preload finishes collectors see no defaults; only preload writes to
     * it.
     */
    private val _defaults = MutableStateFlow<Map<ActualDarkMode, SkinsConfig>>(emptyMap())
    val defaults: StateFlow<Map<ActualDarkMode, SkinsConfig>> = _defaults.asStateFlow()

    /** 按模式加载默认皮肤的 loader；null 走 [load] 默认实现。 */
    private var modeLoader: (suspend (mode: String) -> SkinsConfig?)? = null

    /** 一次性加载默认皮肤列表并缓存；加载失败的轨道在 [defaults] 中缺席（而非插入空壳）。 */
    public suspend fun preload() {
        // When modeLoader is null the resource-based load below is used for both modes.
        val loader: suspend (String) -> SkinsConfig? = modeLoader ?: { load(it) }
        val map = mutableMapOf<ActualDarkMode, SkinsConfig>()
        // Light is loaded before Dark, one after the other; a null result just leaves the key
        // absent, so the map can hold zero, one or two entries.
        loader("light")?.let { map[ActualDarkMode.Light] = it }
        loader("dark")?.let { map[ActualDarkMode.Dark] = it }
        // A single assignment publishes both modes together, and a repeated preload replaces the
        // whole map rather than merging into it.
        _defaults.value = map.toMap()
    }

    /**
     * 读取并构建单份默认皮肤的 [SkinsConfig]；读不到/解析失败返回 null（让 UI 无皮肤渲染）。
     * 可选的图片槽位（`task_decorative_images`、`player_loading`、`page_loading`、
     * `search_loading`、`refresh_loading`）经 [resolveOptionalResourceUri] 解析。
     */
    private suspend fun load(mode: String): SkinsConfig? {
        // Only MissingResourceException counts as "not configured" here; other read errors are not
        // caught at this point and leave load as exceptions.
        val metaBytes = try {
            Res.readBytes("files/default_skin/$mode/skin.json")
        } catch (e: MissingResourceException) {
            logger.d { "未配置 $mode 默认皮肤，回退无皮肤状态: ${e.message}" }
            return null
        }
        // Everything after the read runs inside runCatching, so malformed JSON or a failure while
        // resolving any URI logs a warning and returns null for this mode.
        return runCatching {
            val dir = "files/default_skin/$mode"
            val meta: DefaultSkinMeta = json.decodeFromString(DefaultSkinMeta.serializer(), metaBytes.decodeToString())

            // Required images get their URI through localUri with no read probe, unlike the
            // optional slots below, which are read first.
            fun localUri(name: String): String = Res.getUri("$dir/$name")

            // For example, in mode "dark" a missing page_loading.webp makes pageLoading null while
            // the other slots keep their URIs; player_loading.webp is the optional animated slot,
            // separate from the required player_loading.png.
            buildConfig(
                mode = mode,
                meta = meta,
                taskDecorativeImage = resolveOptionalResourceUri(
                    "$dir/task_decorative_images.png",
                    { Res.readBytes(it) },
                    { path -> Res.getUri(path) },
                ),
                uriOf = ::localUri,
                playerLoading = resolveOptionalResourceUri(
                    "$dir/player_loading.webp", { Res.readBytes(it) }, { path -> Res.getUri(path) },
                ),
                pageLoading = resolveOptionalResourceUri(
                    "$dir/page_loading.webp", { Res.readBytes(it) }, { path -> Res.getUri(path) },
                ),
                searchLoading = resolveOptionalResourceUri(
                    "$dir/search_loading.webp", { Res.readBytes(it) }, { path -> Res.getUri(path) },
                ),
                refreshLoading = resolveOptionalResourceUri(
                    "$dir/refresh_loading.webp", { Res.readBytes(it) }, { path -> Res.getUri(path) },
                ),
            )
        }.onFailure { logger.w(it) { "默认皮肤解析失败: $mode" } }.getOrNull()
    }

    companion object {
        /**
         * 纯函数：基于已解析好的 meta + 各模块 URI 拼出单份默认皮肤的 [SkinsConfig]。
         * 三个加载动画都缺失时不设置 loading 皮肤。
         */
        fun buildConfig(
            mode: String,
            meta: DefaultSkinMeta,
            taskDecorativeImage: String?,
            uriOf: (name: String) -> String,
            playerLoading: String?,
            pageLoading: String?,
            searchLoading: String?,
            refreshLoading: String?,
        ): SkinsConfig {
            // Example: page and search null with refresh set keeps the LoadingSkins; all three
            // null gives loading = null. The player loading slot plays no part in this check.
            val loadingSkins = LoadingSkins(
                page = pageLoading,
                search = searchLoading,
                refresh = refreshLoading,
            ).takeIf { it.page != null || it.search != null || it.refresh != null }
            // supportedDarkMode is the raw mode string passed in ("light" or "dark"); id, name and
            // primary color come from meta, every other image name is fixed, and the navigation
            // items are built in the order home, new_film, task, me.
            return SkinsConfig(
                skinsId = meta.skinsId,
                skinsName = meta.skinsName,
                supportedDarkMode = mode,
                primaryColor = meta.primaryColor,
                home = HomeSkins(background = uriOf("home_background.png")),
                bottomBar = BottomBarSkins(
                    background = uriOf("bottombar_background.png"),
                    navigationItems = listOf(
                        NavigationItemSkins("home", uriOf("nav_home.png"), uriOf("nav_home_selected.png")),
                        NavigationItemSkins("new_film", uriOf("nav_new_film.png"), uriOf("nav_new_film_selected.png")),
                        NavigationItemSkins("task", uriOf("nav_task.png"), uriOf("nav_task_selected.png")),
                        NavigationItemSkins("me", uriOf("nav_me.png"), uriOf("nav_me_selected.png")),
                    ),
                ),
                player = PlayerSkins(uriOf("player_loading.png"), uriOf("player_thumb.png"), playerLoading),
                loading = loadingSkins,
                me = MeSkins(background = uriOf("me_background.png")),
                secondaryPage = SecondaryPageSkins(background = uriOf("secondary_background.png")),
                task = TaskSkins(
                    background = uriOf("task_background.png"),
                    decorativeImages = taskDecorativeImage,
                ),
            )
        }
    }
}

/** The URI of the resource at [path] when it can be read, else null (an optional image slot). */
internal suspend fun resolveOptionalResourceUri(
    path: String,
    read: suspend (String) -> ByteArray,
    uriOf: (String) -> String,
): String? = try {
    // The bytes are read only to prove the resource exists and are then discarded; only
    // MissingResourceException maps to null, and other exceptions reach the caller, where load's
    // runCatching catches them.
    read(path)
    uriOf(path)
} catch (e: MissingResourceException) {
    null
}
