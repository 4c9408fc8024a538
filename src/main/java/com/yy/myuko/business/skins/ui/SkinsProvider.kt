/*
 * Picks the skin to show for the current light or dark mode, merges it with the bundled default
 * for that mode as a loading fallback, and provides it to the composable tree through composition
 * locals. The choice comes from several observed flows: the current skin, whether the user picked
 * it, per-mode server defaults with their explicit modes, bundled defaults, and a generic-default
 * switch. The two internal predicates decide whether a platform template skin is suppressed or a
 * server default is unusable. Side effects run alongside: bundled default preloading, eviction of
 * bundled images from memory, a log line on change, and delayed warming of the background color
 * cache.
 */
package com.yy.myuko.business.skins.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.cache.SkinsImageLoaderFactory
import com.yy.myuko.business.skins.cache.evictBundledSkinsFromMemory
import com.yy.myuko.business.skins.data.local.DefaultSkinSource
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.SkinsDarkMode
import com.yy.myuko.business.skins.data.models.isSkinsImageNone
import com.yy.myuko.business.skins.data.models.withBundledLoadingFallback
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.toActualDarkMode
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import kotlinx.coroutines.delay
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

// 模块级 logger。
private val skinsThemeLogger = logger("SkinsTheme")

/**
 * 皮肤系统主题入口（Compose Multiplatform 跨平台版本）。
 *
 * Provides：
 * - [LocalSkinsManager]：[SkinsManager] 实例
 * - [LocalSkinsConfig]：当前生效的皮肤配置（无皮肤时为 null）
 * - [LocalSkinsImageLoader]：用于加载皮肤图片的 ImageLoader
 *
 * [content] 收到生效皮肤的主色（无皮肤时为 null）与传入的 [DarkMode]。
 */
@Composable
fun SkinsTheme(
    mode: DarkMode = DarkMode.System,
    skinsManager: SkinsManager,
    skinsImageLoaderFactory: SkinsImageLoaderFactory,
    defaultSkinSource: DefaultSkinSource,
    content: @Composable (seedColor: Color?, darkMode: DarkMode) -> Unit,
) {
    // With a null initial value, the first composition has no current skin, so the pick falls
    // through to the server or bundled default until the flow emits.
    val currentSettings by skinsManager.currentSkinsFlow.collectAsStateWithLifecycle(initialValue = null)
    val bundledDefaults by defaultSkinSource.defaults.collectAsStateWithLifecycle()
    val serverDefaults by skinsManager.serverDefaultsByMode.collectAsStateWithLifecycle()
    val userPicked by skinsManager.currentSkinsUserPicked.collectAsStateWithLifecycle()
    val serverExplicitModes by skinsManager.serverDefaultExplicitModes.collectAsStateWithLifecycle()
    val genericDefaultEnabled by SkinsGenericDefaultSwitch.enabled.collectAsStateWithLifecycle()
    // Every per-mode lookup below uses this resolved mode, while content still receives the
    // original mode.
    val resolvedMode = mode.toActualDarkMode()

    // 预加载内置默认皮肤
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time SkinsTheme enters composition.
        defaultSkinSource.preload()
    }

    // 生效皮肤决策：
    //   1. 当前皮肤支持该 mode 且未被 generic 抑制 → 当前皮肤；
    //   2. 否则该 mode 有可用的服务端默认 → 服务端默认；
    //   3. 都没有 → null。
    val structuralPickMatchesMode = currentSettings?.supportsMode(resolvedMode) ?: false
    // A null current skin counts as not a platform template.
    val currentSkinsIsPlatformGeneric = currentSettings.let { it != null && it.isPlatformTemplateSkin() }
    val genericDefaultSuppressed = isGenericDefaultSuppressed(
        structuralPickMatchesMode = structuralPickMatchesMode,
        userPickedCurrentMode = userPicked,
        isPlatformGenericSkin = currentSkinsIsPlatformGeneric,
        genericDefaultEnabled = genericDefaultEnabled,
    )
    // Example: a Dark current skin in Dark mode that is a platform template, not user-picked, with
    // the switch on, is suppressed, so useUserSkins is false and the server default is tried
    // instead.
    val useUserSkins = structuralPickMatchesMode && !genericDefaultSuppressed

    val bundledDefaultSettings = bundledDefaults[resolvedMode]
    // The takeIf drops a server default whose own dark_mode does not match the mode it is stored
    // under.
    val rawServerDefaultSettings = serverDefaults[resolvedMode]
        ?.takeIf { it.supportsMode(resolvedMode) }
    val serverModeIsExplicit = serverExplicitModes.contains(resolvedMode)
    // 服务端默认存在但不可用（见 isServerModeDefaultUsable）
    val serverDefaultUnusable = rawServerDefaultSettings != null &&
        !isServerModeDefaultUsable(
            explicitlyServerMode = serverModeIsExplicit,
            isPlatformGenericSkin = rawServerDefaultSettings.isPlatformTemplateSkin(),
            genericDefaultEnabled = genericDefaultEnabled,
        )
    // 不可用时等同于没有服务端默认。
    val serverDefaultSettings = if (serverDefaultUnusable) null else rawServerDefaultSettings
    // Only read by the log line, where it adds the generic_template_suppressed reason.
    val showGenericBackgroundFallback = genericDefaultSuppressed || serverDefaultUnusable
    val effectiveSkins = if (useUserSkins) currentSettings else serverDefaultSettings

    // 生效皮肤的来源：当前皮肤 → 服务端默认 → 内置默认 → 无。
    val effectiveSource = when {
        // The Server source labels the current skin, not a server default.
        useUserSkins -> SkinsEffectiveSource.Server
        serverDefaultSettings != null -> SkinsEffectiveSource.ServerDefault
        // Reached only when there is no effective skin, so mergedSkins is then the bundled default
        // itself.
        bundledDefaultSettings != null -> SkinsEffectiveSource.Bundled
        else -> SkinsEffectiveSource.None
    }
    // 生效皮肤以内置默认作加载兜底；无生效皮肤时用内置默认。
    val mergedSkins = remember(effectiveSkins, bundledDefaultSettings) {
        // Keyed on both inputs, so the merge is recomputed only when the effective skin or that
        // mode's bundled default changes.
        effectiveSkins?.withBundledLoadingFallback(bundledDefaultSettings)
            ?: bundledDefaultSettings
    }

    // 生效皮肤或内置默认变化时，从内存中清理内置皮肤图片。
    LaunchedEffect(mergedSkins, bundledDefaults) {
        // Restarts when the merged skin or the bundled map changes, and receives both the
        // effective and merged skins.
        evictBundledSkinsFromMemory(
            skinsImageLoaderFactory,
            bundledDefaults.values,
            effectiveSkins,
            mergedSkins,
        )
    }

    // 生效皮肤、来源、mode 或抑制状态变化时打点。
    LaunchedEffect(effectiveSource, mergedSkins?.skinsId, resolvedMode, showGenericBackgroundFallback) {
        // Values not among the keys, such as the current skin, are read as they stood when the
        // effect started, so a change to them alone logs nothing.
        skinsThemeLogger.i {
            "skin_effective src=${effectiveSource.tag} mode=${resolvedMode.name} " +
                "id=${mergedSkins?.skinsId} " +
                (if (showGenericBackgroundFallback) "why=generic_template_suppressed " else "") +
                "skinMode=${mergedSkins?.supportedDarkMode} " +
                "current=${currentSettings?.skinsId}/${currentSettings?.supportedDarkMode} " +
                "serverDefault=${serverDefaults[resolvedMode]?.skinsId} " +
                "bundled=${bundledDefaultSettings?.skinsId}"
        }
    }

    // 异步预热当前 mode 背景图的代表色缓存。
    val warmBgUrl = mergedSkins?.takeIf { it.supportsMode(resolvedMode) }?.secondaryPage?.background
        ?.takeIf { !isSkinsImageNone(it) }
    // Null when there is no merged skin, when it does not support the mode, when it has no
    // secondary-page background, or when the image is marked none. If the URL changes, the running
    // effect is cancelled, including any pending delay.
    LaunchedEffect(warmBgUrl) {
        // Returning on null leaves the cache untouched when there is nothing to warm.
        val url = warmBgUrl ?: return@LaunchedEffect
        // 已缓存则无需再采样。
        if (SkinsBackgroundColorCache.snapshot(url) != null) return@LaunchedEffect
        // 延后发起采样。
        delay(800)
        val loader = skinsManager.skinsImageLoader
        // Samples with the manager's skin image loader and the factory's platform context, then
        // stores the result for later snapshot lookups.
        sampleAndCacheSkinsBackgroundColor(url, loader, skinsImageLoaderFactory.platformContext)
    }

    // Null when no merged skin exists, so content gets no seed color.
    val accentColor = mergedSkins?.let { parseHexColor(it.primaryColor) }

    // Consumers see the bundled default when no skin is effective, and see null only when that
    // mode has no bundled default either.
    CompositionLocalProvider(
        LocalSkinsManager provides skinsManager,
        LocalSkinsConfig provides mergedSkins,
        LocalSkinsImageLoader provides skinsManager.skinsImageLoader,
    ) {
        content(accentColor, mode)
    }
}

/**
 * 皮肤的 dark_mode 是否与 [actualMode] 一致；[userSettings] 为 null 时返回 false。
 */
@Composable
fun isSkinsApplicable(
    userSettings: SkinsConfig?,
    actualMode: ActualDarkMode = LocalActualDarkMode.current,
): Boolean {
    // A null skin is never applicable.
    if (userSettings == null) return false
    val userMode = SkinsDarkMode.fromString(userSettings.supportedDarkMode)
    // Example: a skin whose dark_mode parses to Light returns false in Dark mode and true in Light
    // mode.
    return when (actualMode) {
        ActualDarkMode.Light -> userMode == SkinsDarkMode.Light
        ActualDarkMode.Dark -> userMode == SkinsDarkMode.Dark
    }
}

/** [isSkinsApplicable] for this skin in the current mode; false when it is null. */
@OptIn(ExperimentalContracts::class)
@Composable
fun SkinsConfig?.isSkinsApplicable(): Boolean {
    // After a true result, callers can smart-cast the receiver to non-null.
    contract { returns(true) implies (this@isSkinsApplicable != null) }
    return isSkinsApplicable(this)
}

/**
 * 皮肤的 dark_mode 是否与 [mode] 一致：Dark 对应 [SkinsDarkMode.Dark]，其余对应 [SkinsDarkMode.Light]。
 */
fun SkinsConfig.supportsMode(mode: ActualDarkMode): Boolean {
    val skinsMode = SkinsDarkMode.fromString(supportedDarkMode)
    // Does the same check as isSkinsApplicable but is not composable and takes the mode
    // explicitly.
    return skinsMode == if (mode == ActualDarkMode.Dark) SkinsDarkMode.Dark else SkinsDarkMode.Light
}

/**
 * 当前皮肤是否作为 generic 模板皮肤被抑制：开关开启、皮肤支持当前 mode、
 * 用户未主动选择、且皮肤为平台模板皮肤时为 true。
 */
internal fun isGenericDefaultSuppressed(
    structuralPickMatchesMode: Boolean,
    userPickedCurrentMode: Boolean,
    isPlatformGenericSkin: Boolean,
    genericDefaultEnabled: Boolean,
): Boolean =
    genericDefaultEnabled && structuralPickMatchesMode && !userPickedCurrentMode && isPlatformGenericSkin

/**
 * 当前 mode 的服务端默认皮肤是否可用：服务端对该 mode 有显式配置、皮肤不是平台模板皮肤、
 * 或开关关闭时可用。
 */
internal fun isServerModeDefaultUsable(
    explicitlyServerMode: Boolean,
    isPlatformGenericSkin: Boolean,
    genericDefaultEnabled: Boolean,
): Boolean {
    // Example: switch on, template skin, no explicit server mode gives false. Making the mode
    // explicit, using a non-template skin, or turning the switch off gives true.
    return explicitlyServerMode || !isPlatformGenericSkin || !genericDefaultEnabled
}

/** Where the skin on screen came from, for the `skin_effective` log line. */
internal enum class SkinsEffectiveSource(val tag: String) {
    /**
     * Marks that the current skin was used.
     */
    Server("server"),
    ServerDefault("server_default"),
    Bundled("bundled"),
    None("none"),
}
