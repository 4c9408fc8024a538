/*
 * Koin module that wires skin and font services as singletons. Definitions are resolved on first
 * `get`, so declaration order does not matter: the repository can ask for `FontsManager` even
 * though it is declared later. `SkinsSettings` feeds both the repository and
 * `SkinsBackgroundColorCache`. `SkinsManager` sits on top of the repository, cache manager and
 * image-loader factory. Optional collaborators come through `getOrNull` and arrive as null when no
 * definition is registered.
 */
@file:OptIn(KoinInternalApi::class)

package com.yy.myuko.business.skins.di

import android.content.Context
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.api.SkinsManagerImpl
import com.yy.myuko.business.skins.cache.ImageLoaderHttpClient
import com.yy.myuko.business.skins.cache.SkinsCacheManager
import com.yy.myuko.business.skins.cache.SkinsImageLoaderFactory
import com.yy.myuko.business.skins.data.api.SkinsApi
import com.yy.myuko.business.skins.data.api.UiClientInfoProvider
import com.yy.myuko.business.skins.data.local.DefaultSkinSource
import com.yy.myuko.business.skins.data.local.HomeTemplateAcceptor
import com.yy.myuko.business.skins.data.local.SkinsSettings
import com.yy.myuko.business.skins.data.repository.SkinsRepositoryImpl
import com.yy.myuko.business.skins.font.FontsManager
import com.yy.myuko.business.skins.font.FontsManagerImpl
import com.yy.myuko.business.skins.ui.SkinsBackgroundColorCache
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import coil3.PlatformContext
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Skins DI Module - 换肤模块依赖注入配置
 * 
 * 提供换肤、字体等 UI 相关功能的依赖注入配置
 */
val SkinsModule = module {
    // Settings for SkinsRepository persistence
    single {
        // The color cache receives its store inside this factory, so it is set only once
        // `SkinsSettings` is first resolved.
        val settings = SkinsSettings(
            get<Settings.Factory>(),
            Json {
                // Stored JSON containing keys the current model lacks still decodes instead of
                // throwing.
                ignoreUnknownKeys = true
                prettyPrint = false
                // Properties left at their default values are still written, so persisted JSON
                // always carries every field.
                encodeDefaults = true
            }
        )
        // Инициализируем helper цветов синхронно.
        SkinsBackgroundColorCache.setStore(settings)
        settings
    }

    // SkinsApi — always present. SemanticInvoker, RdicSessionAuthority and
    // UiClientInfoProvider are optional.
    single {
        SkinsApi(
            get<HttpClient>(),
            getOrNull<SemanticInvoker>(),
            getOrNull<RdicSessionAuthority>(),
            getOrNull<UiClientInfoProvider>()
        )
    }

    // Platform-specific ImageLoader factory. Takes a Context and an HttpClient lambda that
    // resolves the optional ImageLoaderHttpClient from rootScope on each call.
    single {
        // The Koin instance is captured so the lambda looks up the client on every call. It yields
        // null while no `ImageLoaderHttpClient` is registered.
        val koinRef = getKoin()
        SkinsImageLoaderFactory(
            context = get<Context>(),
            platformContext = get<PlatformContext>(),
            httpClientProvider = {
                koinRef.scopeRegistry.rootScope.getOrNull<ImageLoaderHttpClient>()?.client
            }
        )
    }

    // DefaultSkinSource
    single {
        DefaultSkinSource(
            Json {
                ignoreUnknownKeys = true
            }
        )
    }

    // Cache layer - SkinsCacheManager
    singleOf(::SkinsCacheManager)

    // Data layer - SkinsRepository
    single {
        // The repository is registered under its concrete type, which is why the manager below
        // requests `SkinsRepositoryImpl` rather than an interface.
        SkinsRepositoryImpl(
            get<SkinsSettings>(),
            get<SkinsApi>(),
            get<SkinsCacheManager>(),
            get<FontsManager>(),
            getOrNull<HomeTemplateAcceptor>(),
            getOrNull<UiClientInfoProvider>()
        )
    }

    // API layer - SkinsManager (API module)
    single<SkinsManager> {
        SkinsManagerImpl(
            get<SkinsRepositoryImpl>(),
            get<SkinsCacheManager>(),
            get<SkinsImageLoaderFactory>()
        )
    }

    // Font manager
    single<FontsManager> {
        // Binding to the `FontsManager` type is what lets `get<FontsManager>()` in the repository
        // definition resolve.
        FontsManagerImpl(
            get<Settings.Factory>()
        )
    }

    // Platform-specific definitions
    initPlatformContext()
}

/** The platform's image context for Coil; on the JVM there is one. */
internal fun Module.initPlatformContext() {
    single<PlatformContext> { PlatformContext.INSTANCE }
}
