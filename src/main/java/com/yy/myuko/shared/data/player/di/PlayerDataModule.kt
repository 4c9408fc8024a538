/*
 * Koin module that wires the player and playback data layer as lazily created singletons. One
 * PlayerDataStore backs the config, selection and skip repositories. The playback and diagnostic
 * APIs accept a missing SemanticInvoker or AuthSessionManager as null. Diagnostic reports go
 * through a repository that pairs the API with a file-backed pending queue. A named HTTP client
 * configurer installs the diagnostic trace plugin, bound to the shared session store.
 */
package com.yy.myuko.shared.data.player.di

import android.content.Context
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.DataStorePath
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.files
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.playback.api.PlaybackApi
import com.yy.myuko.shared.data.playback.api.PlaybackDiagnosticApi
import com.yy.myuko.shared.data.playback.http.playbackDiagnosticTracePlugin
import com.yy.myuko.shared.data.playback.local.PlaybackDiagnosticPendingFileStore
import com.yy.myuko.shared.data.playback.local.PlaybackDiagnosticPendingQueue
import com.yy.myuko.shared.data.playback.loopback.LocalPlaybackBridge
import com.yy.myuko.shared.data.playback.loopback.LoopbackMediaServer
import com.yy.myuko.shared.data.playback.loopback.createLocalPlaybackBridge
import com.yy.myuko.shared.data.playback.repository.PlaybackDiagnosticRepositoryImpl
import com.yy.myuko.shared.data.playback.repository.PlaybackResolveRepositoryImpl
import com.yy.myuko.shared.data.player.PlayCatalogRepositoryImpl
import com.yy.myuko.shared.data.player.PlayerConfigRepositoryImpl
import com.yy.myuko.shared.data.player.PlayerSelectionRepositoryImpl
import com.yy.myuko.shared.data.player.SkipConfigurationRepositoryImpl
import com.yy.myuko.shared.data.player.local.PlayerDataStore
import com.yy.myuko.shared.data.resolve.api.ResolveApi
import com.yy.myuko.shared.data.video.VideoDetailSnapshotRepositoryImpl
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.PlaybackDiagnosticRepository
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.SkipConfigurationRepository
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import io.ktor.client.HttpClientConfig
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val PlayerDataModule =
    module {
        single {
            // DataStoreFactory, FileSystem and DataStorePath must be registered in another module,
            // or resolving this fails.
            PlayerDataStore(
                get<DataStoreFactory>(),
                get<FileSystem>(),
                get<DataStorePath>(),
            )
        }

        // Each of these three repositories receives the same PlayerDataStore singleton, so they
        // share its underlying storage.
        single { PlayerConfigRepositoryImpl(get<PlayerDataStore>()) } bind PlayerConfigRepository::class
        single { PlayerSelectionRepositoryImpl(get<PlayerDataStore>()) } bind PlayerSelectionRepository::class
        single { SkipConfigurationRepositoryImpl(get<PlayerDataStore>()) } bind SkipConfigurationRepository::class
        // The snapshot repository is looked up by its concrete Impl class, not an interface. If it
        // is absent, the catalog repository gets null.
        single { PlayCatalogRepositoryImpl(get<ResolveApi>(), getOrNull<VideoDetailSnapshotRepositoryImpl>()) } bind PlayCatalogRepository::class
        // 取流：清晰度、兑换、签名；调用方与鉴权均可缺省。
        single { PlaybackApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
        // Registered only under the interface type, so a request for PlaybackResolveRepositoryImpl
        // itself will not resolve.
        single<PlaybackResolveRepository> { PlaybackResolveRepositoryImpl(get<PlaybackApi>()) }
        single { LoopbackMediaServer() }
        // The bridge is built around the single shared LoopbackMediaServer, so every consumer
        // reaches the same server instance.
        single<LocalPlaybackBridge> { createLocalPlaybackBridge(get<LoopbackMediaServer>()) }
        // Like PlaybackApi, this tolerates a missing invoker and auth session.
        single { PlaybackDiagnosticApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
        // Requires an Android Context in the graph. Queued diagnostics persist in this
        // subdirectory of the app data dir.
        single<PlaybackDiagnosticPendingQueue> { PlaybackDiagnosticPendingFileStore(get<Context>().files.dataDir.resolve("playback-diagnostic-pending")) }
        single<PlaybackDiagnosticRepository> {
            PlaybackDiagnosticRepositoryImpl(get<PlaybackDiagnosticApi>(), get<PlaybackDiagnosticPendingQueue>())
        }
        // Consumers must request this exact function type together with the same qualifier name.
        single<((HttpClientConfig<*>) -> Unit)>(named("playbackDiagnosticTrace")) {
            // The store is resolved once, when this singleton is created, so every client
            // configured by the lambda traces into that same store.
            val sessionStore = get<PlaybackDiagnosticSessionStore>()
            val trace: (HttpClientConfig<*>) -> Unit = { config: HttpClientConfig<*> ->
                config.install(playbackDiagnosticTracePlugin) { this.sessionStore = sessionStore }
            }
            trace
        }
    }
