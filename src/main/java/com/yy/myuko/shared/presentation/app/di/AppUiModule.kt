/*
 * Registers the UI layer's Koin bindings: app-wide singletons for the launch session, the image
 * HTTP client, caches and the detail-page prefetchers, plus the episode page's view models. The
 * prefetchers capture their use cases and repositories when their single is first built, except
 * three repositories that are fetched from the root scope only on first use. Optional dependencies
 * go through getOrNull, so a missing binding becomes a null argument instead of a resolution
 * failure.
 */
package com.yy.myuko.shared.presentation.app.di

import com.russhwolf.settings.Settings
import com.yy.myuko.business.skins.cache.ImageLoaderHttpClient
import com.yy.myuko.business.skins.data.api.UiClientInfo
import com.yy.myuko.business.skins.data.api.UiClientInfoProvider
import com.yy.myuko.business.skins.data.local.HomeTemplateAcceptor
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.data.auth.local.currentThreadLabel
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.presentation.app.AppLaunchSession
import com.yy.myuko.shared.presentation.app.createImageLoaderHttpClient
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.screen.episode.DetailEpisodesPrefetch
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.DetailRecommendationsMemo
import com.yy.myuko.shared.presentation.screen.episode.DetailRecommendationsPrefetch
import com.yy.myuko.shared.presentation.screen.episode.DetailRecommendationsSnapshots
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
import com.yy.myuko.shared.presentation.screen.episode.fetchDetailRecommendations
import com.yy.myuko.shared.presentation.screen.main.home.homeTemplateComponentTypes
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreCatalogSessionCache
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.qualifier.named
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Built lazily, so the logger is created only when the first image client is.
 */
private val imageClientLog by lazy { logger("ContentImageLoader") }

val AppUiModule = module {
    single { AppLaunchSession() }
    single {
        // Spaces in the thread label become underscores so the value stays one token in the log
        // line; being a single, this logs once per Koin container.
        imageClientLog.i { "image_client_created thread=${currentThreadLabel().replace(' ', '_')}" }
        ImageLoaderHttpClient(
            client = createImageLoaderHttpClient(getKoin())
        )
    }
    // Settings are resolved only with a store name; the cache's keys carry their own prefix, so it keeps them in the default store.
    single { WatchAdVipBannerDecisionCache(settings = getOrNull<Settings.Factory>()?.create()) }
    // The episode page's view models; the page's entry arguments reach them through their Load actions.
    viewModel { EpisodeViewModel() }
    // factory gives every resolution a new instance, so each caller holds its own state, unlike
    // the viewModel binding above.
    factory { CommentViewModel() }
    factory { ReviewViewModel() }
    factory { ExchangeViewModel() }
    single { DetailRecommendationsSnapshots() }
    // getOrNull resolves to the single declared just above; without it the memo receives null.
    single { DetailRecommendationsMemo(snapshots = getOrNull()) }
    single {
        // 自建 ListSerializer 包装 [SkinsConfig]，cache 取 Koin 可选依赖。
        SkinStoreCatalogSessionCache(
            snapshot = AccountSnapshot(
                name = "skinStoreCatalog",
                serializer = ListSerializer(SkinsConfig.serializer()),
                cache = getOrNull<RawResponseCache>(named("rawCacheAccountSnapshot")),
            ),
        )
    }
    single {
        // Both use cases are resolved once, when this single is created, and the lambdas below
        // capture those instances.
        val getRecsUseCase = get<GetRecommendationsUseCase>()
        val obsLoginUseCase = get<ObserveLoginStateUseCase>()
        // ownerKey is a lambda, so the account key is read on each call and follows logins and
        // logouts after creation.
        DetailRecommendationsPrefetch(
            fetch = { vid -> fetchDetailRecommendations(getRecsUseCase, vid) },
            memo = getOrNull<DetailRecommendationsMemo>(),
            ownerKey = { AccountOwnerKey.of(obsLoginUseCase.current()) },
        )
    }
    single {
        val koin = getKoin()
        DetailEpisodesPrefetch(
            videoRepository = get<VideoRepository>(),
            // lazy：推迟到首次使用时再从根 scope get()。
            playCatalogRepositoryProvider = lazy {
                // Resolved from the root scope on first access to the lazy value, not when the
                // prefetch is constructed; a missing binding fails at that first access.
                koin.scopeRegistry.rootScope.get<PlayCatalogRepository>()
            },
            snapshotRepository = getOrNull<VideoDetailSnapshotRepository>(),
            qualityLoaderProvider = lazy {
                koin.scopeRegistry.rootScope.get<PlayerSelectionRepository>()
            },
            playHistoryRepositoryProvider = lazy {
                koin.scopeRegistry.rootScope.get<PlayHistoryRepository>()
            },
        )
    }
    // Accepts every home template unconditionally.
    single<HomeTemplateAcceptor> { HomeTemplateAcceptor { true } }
    // 每次请求现取 components + baseCapability + 包版本。
    single<UiClientInfoProvider> {
        // The lambda runs on every provider call, so current build values are read each time; a
        // null patch version is sent as an empty string.
        UiClientInfoProvider {
            UiClientInfo(
                clientVer = ClientBuildInfo.versionCode,
                patchVersion = ClientBuildInfo.loadedPatchVersion.orEmpty(),
                components = homeTemplateComponentTypes,
                baseCapability = ClientBuildInfo.baseCapability,
            )
        }
    }
}
