package com.yy.myuko.shared.data.bubbleskin.di

import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.bubbleskin.BubbleSkinCatalogRepositoryImpl
import com.yy.myuko.shared.data.bubbleskin.api.BubbleSkinCatalogApi
import com.yy.myuko.shared.data.bubbleskin.local.BubbleSkinSettings
import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Wires the bubble-skin catalogue data layer. Reuses the app-level [Settings.Factory] for the
 * local cache; the network-facing pieces are optional and resolved with `getOrNull`.
 */
val BubbleSkinDataModule: Module =
    module {
        single<BubbleSkinSettings> { BubbleSkinSettings(get<Settings.Factory>()) }

        single<BubbleSkinCatalogApi> {
            // Both are optional. When they are not registered, null is passed instead of
            // resolution failing.
            BubbleSkinCatalogApi(
                invoker = getOrNull<SemanticInvoker>(),
                sessionManager = getOrNull<AuthSessionManager>(),
            )
        }

        single {
            // Resolved once when the repository is created, and the lambda queries it on every
            // call. A reachability source registered after creation is never picked up.
            val reachability = getOrNull<NetworkReachability>()
            BubbleSkinCatalogRepositoryImpl(
                api = get(),
                cache = get(),
                // Without a reachability source the repository assumes it is online.
                isOnline = { reachability?.isOnline() ?: true },
            )
        } bind BubbleSkinCatalogRepository::class
    }
