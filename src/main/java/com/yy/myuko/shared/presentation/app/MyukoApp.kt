/*
 * Builds the app's composition root. MyukoApp reads AppViewModel state and keeps a dark-mode state
 * whose later changes are written back. It provides the navigator, image loader, fallback cover
 * URL, image-retry counter, dark mode and catalogs as composition locals around AppTheme,
 * ToastHost and OverlayHost. The bubble skin repository, overlay providers and
 * AppRootDeferredEffects wait until a frame-count gate opens. One MutableIntState is shared with
 * AppRootDeferredEffects, which bumps it on network recovery, host expiry or host recovery so
 * image widgets see a new LocalImageRetrySignal value and can retry.
 */
package com.yy.myuko.shared.presentation.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext

import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.cache.SkinsImageLoaderFactory
import com.yy.myuko.business.skins.data.local.DefaultSkinSource
import com.yy.myuko.business.skins.font.FontsManager
import com.yy.myuko.business.skins.ui.SkinsTheme
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.core.ui.foundation.effect.ClearFocusOnImeHiddenEffect
import com.yy.myuko.core.ui.foundation.effect.StatusBarAppearanceEffect
import com.yy.myuko.core.ui.foundation.overlay.OverlayHost
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.theme.toActualDarkMode
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.warning
import com.yy.myuko.core.ui.foundation.theme.darkColorScheme
import com.yy.myuko.core.ui.foundation.theme.lightColorScheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.CoverFailedUrlBlacklist
import com.yy.myuko.core.ui.foundation.widgets.LocalFallbackCoverImageUrl
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.LocalImageRetrySignal
import com.yy.myuko.core.ui.foundation.widgets.UnresolvedImageHosts
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastDefaults
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastHost
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastStyle
import com.yy.myuko.core.ui.foundation.widgets.toast.toastStyle
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.ad.AppBrandColorSnapshot
import com.yy.myuko.shared.presentation.bubbleskin.LocalBubbleSkinCatalog
import com.yy.myuko.shared.presentation.bubbleskin.LocalBubbleSkinCatalogRepository
import com.yy.myuko.shared.presentation.membership.LocalMembershipCatalog
import com.yy.myuko.shared.presentation.navigation.ProvideAppNavigator
import com.yy.myuko.shared.presentation.theme.rememberAppFontFamily
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

import org.koin.mp.KoinPlatform

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Runs once the gate is open; every branch that may help images load again ends by incrementing
 * the shared imageRetrySignal owned by MyukoApp.
 */
@Composable
private fun AppRootDeferredEffects(imageRetrySignal: MutableIntState) {
    ClearFocusOnImeHiddenEffect()

    // Remembered so the Koin lookup happens once per entry of this composable, and the
    // LaunchedEffect key stays stable across recompositions.
    val downloadNetworkMonitor = remember {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<DownloadNetworkMonitor>()
    }
    LaunchedEffect(downloadNetworkMonitor) {
        // Seeded with the current value, so an online emission while already online is not a
        // recovery; only a true following a false sets recovered.
        var previous = downloadNetworkMonitor.isOnline.value
        downloadNetworkMonitor.isOnline.collect { online ->
            if (!online) {
                previous = false
                return@collect
            }
            val recovered = !previous
            previous = true
            if (recovered) {
                // 由离线恢复在线：短暂等待后仅在仍在线时清空失败记录并触发图片重试。
                delay(800)
                if (downloadNetworkMonitor.isOnline.value) {
                    UnresolvedImageHosts.process.clear()
                    CoverFailedUrlBlacklist.process.clear()
                    // Changing the counter changes what MyukoApp provides through
                    // LocalImageRetrySignal, which recomposes its readers.
                    imageRetrySignal.intValue += 1
                }
            }
        }
    }

    // 按最早的到期时间清除过期的失败 host，有清除时触发图片重试。
    LaunchedEffect(Unit) {
        val hosts = UnresolvedImageHosts.process
        // collectLatest cancels a pending wait whenever the set changes, so a newly added host
        // with an earlier expiry restarts the loop with a fresh delay.
        hosts.changes.collectLatest {
            while (true) {
                val delayMillis = hosts.millisUntilNextExpiry()
                    ?: break // 无待到期的记录，等待下一次 changes
                delay(delayMillis)
                // Retry is signalled only when pruning actually removed something; a wake-up with
                // nothing expired just loops to the next expiry.
                if (hosts.pruneExpired()) {
                    imageRetrySignal.intValue += 1
                }
            }
        }
    }
    // 失败 host 恢复时触发图片重试。
    LaunchedEffect(Unit) {
        // Skipping the first value keeps the state present at subscription from counting as a
        // recovery.
        UnresolvedImageHosts.process.recovered
            .drop(1) // 跳过首个发射值
            .collect { imageRetrySignal.intValue += 1 }
    }

    // 磁盘满提示。
    val videoDownloadManager = remember {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<VideoDownloadManager>()
    }
    LaunchedEffect(videoDownloadManager) {
        // Each storage-full text becomes one warning toast, with no throttling.
        videoDownloadManager.storageFullNotices.collect(storageFullNoticeCollector())
    }

    // 刷新失败的网络提示。
    val authSessionManager = remember {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<AuthSessionManager>()
    }
    LaunchedEffect(authSessionManager) {
        // The collector is built once per effect launch, so its cooldown mark persists across all
        // failure notices while this effect runs.
        authSessionManager.refreshNetworkFailureNotices.collect(
            refreshNetworkFailureCollector(downloadNetworkMonitor)
        )
    }

}

/**
 * 用皮肤主题与当前解析出的深浅色包裹 [content]。
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // SkinsTheme resolves the skin and passes back an optional device seed color plus the resolved
    // dark mode; everything inside derives from those two values.
    val koin = KoinPlatform.getKoin()
    SkinsTheme(
        mode = LocalDarkMode.current.value,
        skinsManager = koin.scopeRegistry.rootScope.get<SkinsManager>(),
        skinsImageLoaderFactory = koin.scopeRegistry.rootScope.get<SkinsImageLoaderFactory>(),
        defaultSkinSource = koin.scopeRegistry.rootScope.get<DefaultSkinSource>(),
    ) { deviceSeedColor, resolvedDarkMode ->
        val mode = resolvedDarkMode.toActualDarkMode()
        val baseColorScheme =
            when (mode) {
                // A null seed color falls back to the default palette for the same mode.
                ActualDarkMode.Dark -> if (deviceSeedColor != null) darkColorScheme(deviceSeedColor) else darkColorScheme()
                ActualDarkMode.Light -> if (deviceSeedColor != null) lightColorScheme(deviceSeedColor) else lightColorScheme()
            }
        StatusBarAppearanceEffect(mode == ActualDarkMode.Dark)

        // 发布品牌主色 ARGB。
        val brandArgb = baseColorScheme.brandColor.toArgb()
        // SideEffect runs after a composition is applied, so code outside composition reads only
        // the brand color and mode of a committed frame.
        SideEffect { AppBrandColorSnapshot.argb = brandArgb }
        // 发布当前解析后的深浅色模式。
        SideEffect { AppResolvedDarkMode.update(resolvedDarkMode) }

        val fontsManager =
            remember {
                KoinPlatform.getKoin().scopeRegistry.rootScope.get<FontsManager>()
            }
        // A font change recomposes this block and rememberAppFontFamily builds the family for the
        // new id.
        val fontId by fontsManager.currentFontId.collectAsStateWithLifecycle()

        MyukoTheme(
            mode = resolvedDarkMode,
            scheme = baseColorScheme,
            family = rememberAppFontFamily(fontId),
            content = { content() },
        )
    }
}

/**
 * App 级的 provider 编排：navigator、图片加载、深浅色、会员与气泡皮肤 catalog、
 * 皮肤主题（[AppTheme]）、[ToastHost] 与 overlay，包裹 [content]。
 */
@Composable
fun MyukoApp(
    navigator: MyukoNavigator,
    content: @Composable () -> Unit,
) {
    // The factory lambda runs only when no AppViewModel exists yet for the current ViewModel store
    // owner.
    val appViewModel: AppViewModel = viewModel { AppViewModel() }
    val uiState by appViewModel.stateCollectAsStateWithLifecycle()
    // initialDarkMode 变化时重建深浅色状态。
    val darkModeState = remember(uiState.initialDarkMode) { mutableStateOf(uiState.initialDarkMode) }
    // Keyed on the state object: when initialDarkMode rebuilds it, a new collector starts and
    // drop(1) skips its seeded value, so only user-made changes reach writeDarkMode.
    LaunchedEffect(darkModeState) {
        // drop(1)：跳过初始值，只写入之后的变化。
        snapshotFlow { darkModeState.value }
            .drop(1)
            .collect { appViewModel.writeDarkMode(it) }
    }
    // Both values are read under lifecycle awareness and go straight into composition locals
    // below.
    val membershipCatalog by appViewModel.membershipCatalog.collectAsStateWithLifecycle()
    val fallbackImageUrl by appViewModel.fallbackCoverImageUrl.collectAsStateWithLifecycle()

    // 数帧后才就绪的门控，延迟的依赖与副作用在其后启动。
    val deferredEffectsReady = rememberDeferredUntilFrames(2, Unit)

    // 气泡皮肤 repository 在门控就绪后才解析，catalog 在此之前为 null。
    val bubbleSkinCatalogRepositoryLocal =
        if (deferredEffectsReady.value) {
            // The remember sits inside the ready branch, so the repository is resolved only once
            // the gate is open.
            remember {
                KoinPlatform
                    .getKoin()
                    .scopeRegistry.rootScope
                    .get<BubbleSkinCatalogRepository>()
            }
        } else {
            null
        }
    // Until the repository exists, both the catalog and the repository locals are provided as
    // null.
    val bubbleSkinCatalog =
        bubbleSkinCatalogRepositoryLocal
            ?.catalog
            ?.collectAsStateWithLifecycle()
            ?.value

    // Starts at 0 and lives across recompositions; AppRootDeferredEffects only ever increments it.
    val imageRetrySignal = remember { mutableIntStateOf(0) }
    if (deferredEffectsReady.value) {
        AppRootDeferredEffects(imageRetrySignal = imageRetrySignal)
    }

    val context = LocalPlatformContext.current
    ProvideAppNavigator(navigator) {
        CompositionLocalProvider(
            LocalImageLoader provides SingletonImageLoader.get(context),
            LocalFallbackCoverImageUrl provides fallbackImageUrl,
            LocalImageRetrySignal provides imageRetrySignal.intValue,
            LocalDarkMode provides darkModeState,
            LocalMembershipCatalog provides membershipCatalog,
            LocalBubbleSkinCatalog provides bubbleSkinCatalog,
            LocalBubbleSkinCatalogRepository provides bubbleSkinCatalogRepositoryLocal,
        ) {
            AppTheme {
                // Overlay 提供者在门控就绪后才取，之前为空列表。
                val overlayProviders =
                    if (deferredEffectsReady.value) {
                        // getAll collects every registered OverlayProvider; before the gate opens
                        // OverlayHost receives an empty list.
                        remember {
                            KoinPlatform
                                .getKoin()
                                .scopeRegistry.rootScope
                                .getAll<OverlayProvider>()
                        }
                    } else {
                        emptyList()
                    }
                ToastHost(style = AppToastStyle) {
                    // MandatoryHoldSignal.holding 传给 OverlayHost 的 holdDismissal。
                    val mandatoryHolding by MandatoryHoldSignal.holding.collectAsState()
                    // While MandatoryHoldSignal reports holding, OverlayHost is gated.
                    OverlayHost(providers = overlayProviders, gated = mandatoryHolding) {
                        content()
                    }
                }
            }
        }
    }
}

/**
 * Declared as a composable getter because ToastDefaults.toastStyle is read during composition.
 */
private val AppToastStyle: ToastStyle
    @Composable
    get() = ToastDefaults.toastStyle

/**
 * Minimum gap between two shown refresh-failure toasts.
 */
private val REFRESH_NETWORK_NOTICE_COOLDOWN = 5.seconds

/**
 * Shows only while online, and then if none was shown yet or at least 5 seconds passed: online
 * with null gives true, online after 3s gives false, after 5s gives true, offline always gives
 * false.
 */
fun shouldShowRefreshNetworkNotice(
    isOnline: Boolean,
    sinceLastVisibleOnline: Duration?,
): Boolean =
    isOnline &&
        (
            sinceLastVisibleOnline == null ||
                sinceLastVisibleOnline >= REFRESH_NETWORK_NOTICE_COOLDOWN
        )

/** Shows each storage-full notice of the download manager as a warning toast. */
private fun storageFullNoticeCollector(): FlowCollector<String> = FlowCollector { text ->
    Toaster.warning(text)
}

/**
 * Shows a token renewal that failed on the network as a warning toast, only while online and at
 * most once per [REFRESH_NETWORK_NOTICE_COOLDOWN] (see [shouldShowRefreshNetworkNotice]).
 */
private fun refreshNetworkFailureCollector(monitor: DownloadNetworkMonitor): FlowCollector<Unit> {
    // Captured by the returned collector, so each collector keeps its own cooldown.
    var lastVisibleOnline: TimeMark? = null
    return FlowCollector {
        if (shouldShowRefreshNetworkNotice(monitor.isOnline.value, lastVisibleOnline?.elapsedNow())) {
            // The mark is set only when a toast is shown, so suppressed notices do not push the
            // cooldown further out.
            lastVisibleOnline = TimeSource.Monotonic.markNow()
            Toaster.warning("网络不太稳定，请稍后再试")
        }
    }
}

/** The dark mode the skin theme resolved last, for readers outside composition. */
object AppResolvedDarkMode {
    /**
     * Volatile so a value written by AppTheme's SideEffect is visible to readers on other threads.
     */
    @Volatile
    var current: DarkMode? = null
        /**
         * Only update can change it; it stays null until AppTheme has composed once.
         */
        private set

    fun update(mode: DarkMode) {
        current = mode
    }
}
