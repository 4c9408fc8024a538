/*
 * The app's root view model builds its starting state from the injected Context, the Home route
 * and the stored dark mode. On creation it launches three independent refreshes in viewModelScope:
 * the fallback cover URL, the membership catalog and the benefit switches. The catalog is read
 * straight from the membership repository's flow, while the cover URL goes through a private
 * MutableStateFlow that its refresh writes. The file also builds the image-loader HTTP client,
 * choosing an engine and applying one shared config of timeouts, request headers and retries on
 * connection failures.
 */
package com.yy.myuko.shared.presentation.app

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.yy.myuko.component.ktor.PlatformHttpClient
import com.yy.myuko.component.ktor.addressing.GarlenexFrameEngine
import com.yy.myuko.core.platform.retryJitterMs
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.core.ui.foundation.widgets.isDefiniteImageFailure
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.config.AppUiConfigRepository
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.presentation.navigation.MainRouter
import com.yy.myuko.shared.presentation.screen.skinstore.benefitSwitchesWithDebugForce
import com.yy.myuko.shared.presentation.util.ImageRequestHeadersPlugin

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * App root view model: the start route and stored dark mode ([AppState]), the membership catalog
 * and the fallback cover image URL; writes dark-mode changes back to the settings.
 */
class AppViewModel : AbsMvvmViewModel<AppState, Nothing>(loggerTag = "AppViewModel"), KoinComponent {
    /**
     * Each dependency is resolved on first access; settingRepository is first touched while
     * initialState is being built.
     */
    private val settingRepository by lazy(AppViewModelSettingRepositoryProvider(this, null, null))
    private val appUiConfigRepository by lazy(AppViewModelAppUiConfigRepositoryProvider(this, null, null))
    private val membershipRepository by lazy(AppViewModelMembershipRepositoryProvider(this, null, null))
    private val getMembershipCatalogUseCase by lazy(AppViewModelGetMembershipCatalogUseCaseProvider(this, null, null))

    /**
     * The dark mode is read synchronously during construction, so the first state already holds
     * the stored value.
     */
    override val initialState: AppState = AppState(
        context = get<Context>(),
        startRoute = MainRouter.Home,
        initialDarkMode = settingRepository.getDarkMode(),
    )

    /**
     * The getter reads the repository's flow on every access, so no copy is kept here.
     */
    val membershipCatalog: StateFlow<MembershipCatalog?>
        get() = membershipRepository.catalog

    private val fallbackCoverImageUrlState = MutableStateFlow<String?>(null)
    val fallbackCoverImageUrl: StateFlow<String?> = fallbackCoverImageUrlState.asStateFlow()

    /**
     * The init block must stay below the fallbackCoverImageUrlState declaration; moved above it,
     * the launched refresh would receive a sink that is not yet initialized.
     */
    init {
        launchFallbackCoverImageRefresh(viewModelScope, appUiConfigRepository, fallbackCoverImageUrlState)
        launchMembershipCatalogRefresh(viewModelScope, getMembershipCatalogUseCase)
        launchBenefitSwitchesRefresh(viewModelScope, appUiConfigRepository)
    }

    /** Stores the dark mode the user switched to. */
    fun writeDarkMode(mode: DarkMode) {
        // The write is launched and not awaited, so this returns before the setting is stored.
        backgroundScope.launch { settingRepository.setDarkMode(mode) }
    }
}

/**
 * Engine order: a root-scope engine that is not a GarlenexFrameEngine, then the isolated image
 * engine, then PlatformHttpClient. All three get the same timeout, header and retry config.
 */
internal fun createImageLoaderHttpClient(koin: Koin): HttpClient {
    val config = imageLoaderHttpClientConfig
    // getOrNull yields null when no engine is registered in the root scope, which lets the later
    // fallbacks run.
    val rootEngine = koin.scopeRegistry.rootScope.getOrNull<HttpClientEngine>()
    val directEngine = imageLoaderDirectEngine(rootEngine)
    if (directEngine != null) return HttpClient(directEngine, config)
    val isolated = isolatedImageHttpClientEngine()
    // When neither a direct nor an isolated engine exists, PlatformHttpClient is built with the
    // same config.
    return if (isolated != null) HttpClient(isolated, config) else PlatformHttpClient(config)
}

/**
 * Returns the root-scope engine for image fetches unless it is a [GarlenexFrameEngine].
 */
internal fun imageLoaderDirectEngine(rootScopeEngine: HttpClientEngine?): HttpClientEngine? =
    rootScopeEngine?.takeUnless { it is GarlenexFrameEngine }

private val imageLoaderHttpClientConfig: HttpClientConfig<*>.() -> Unit = {
    install(HttpTimeout) {
        // The whole request may take up to 20 s, the connect phase 5 s, and a silent socket 10 s.
        requestTimeoutMillis = 20_000
        connectTimeoutMillis = 5_000
        socketTimeoutMillis = 10_000
    }
    install(ImageRequestHeadersPlugin)
    // 仅对连接失败类异常重试，总次数封顶；不参考 Retry-After 头。
    install(HttpRequestRetry) {
        // With maxRetries = 2, a request runs at most three times, and only when
        // isImageConnectFailure accepts the exception.
        retryOnExceptionIf(maxRetries = 2) { _, cause -> isImageConnectFailure(cause) }
        // Retry 1 is given 500 ms and retry 2 is given 1000 ms, each passed through retryJitterMs
        // before use.
        delayMillis(respectRetryAfterHeader = false) { retry -> retryJitterMs(imageRetryDelayMillis(retry)) }
    }
}

/**
 * Retry 1 (or any lower value) maps to 500 ms, and retry 2 or later maps to 1000 ms.
 */
internal fun imageRetryDelayMillis(retry: Int): Long =
    if (retry <= 1) 500L else 1_000L

/**
 * A definite image failure on the top exception rules out a retry before any of the cause chain is
 * examined.
 */
internal fun isImageConnectFailure(cause: Throwable): Boolean {
    if (isDefiniteImageFailure(cause)) return false
    var current: Throwable? = cause
    var depth = 0
    // At most 8 levels of the cause chain are examined, which bounds the walk even on long or
    // cyclic chains.
    while (current != null && depth < 8) {
        if (current is CancellationException && current !is HttpRequestTimeoutException) {
            // 协程取消不重试（请求超时除外）。
            return false
        }
        // Because the cancellation check comes first at each level, an IOException only counts if
        // no plain cancellation was met above it; for example, a wrapper whose cause is an
        // IOException returns true at depth 1.
        if (current is IOException) return true
        current = current.cause
        depth++
    }
    return false
}

internal fun launchFallbackCoverImageRefresh(
    scope: CoroutineScope,
    repository: AppUiConfigRepository,
    sink: MutableStateFlow<String?>,
): Job = scope.launch {
    // 先用缓存值填充空 sink，再以远端解析结果覆盖。
    repository.cachedFallbackCoverImageUrl()?.let { cached ->
        sink.compareAndSet(null, cached)
    }
    // A null result keeps whatever the cache step put in the sink.
    val resolved = repository.resolveFallbackCoverImageUrl()
    if (resolved != null) {
        sink.value = resolved
    }
}

/**
 * 刷新会员方案目录；返回值在此处不使用。
 */
internal fun launchMembershipCatalogRefresh(
    scope: CoroutineScope,
    getMembershipCatalogUseCase: GetMembershipCatalogUseCase,
): Job = scope.launch {
    // The result is discarded; only the side effects of the call matter here.
    getMembershipCatalogUseCase()
}

/**
 * 启动时拉取权益开关写入 [BenefitCenterSwitch]；拉不到配置时保留原值。
 */
internal fun launchBenefitSwitchesRefresh(
    scope: CoroutineScope,
    repository: AppUiConfigRepository,
): Job = scope.launch {
    // A null response leaves BenefitCenterSwitch untouched; otherwise the switches are adjusted by
    // benefitSwitchesWithDebugForce before update.
    repository.benefitSwitchesOrNull()?.let { BenefitCenterSwitch.update(benefitSwitchesWithDebugForce(it)) }
}
