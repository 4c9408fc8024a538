/*
 * Wires the download domain into Koin as lazily created singletons: episode and quota queries,
 * single-episode and batch download starting, pause, resume and retry, danmaku caching,
 * paid-download recovery and legacy import. Two qualified coroutine scopes are created here and
 * cancelled when Koin closes. BatchDownloadCoordinator is the hub: one instance is exposed under
 * three interfaces, and the task controller and retry use case reach it through
 * BatchDownloadControl. Optional bindings fall back to defaults, so the module still resolves when
 * they are not registered.
 */
package com.yy.myuko.shared.domain.download.di

import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.BatchDownloadRetryPolicy
import com.yy.myuko.shared.domain.download.BatchDownloadStarter
import com.yy.myuko.shared.domain.download.BatchDownloadTaskStarter
import com.yy.myuko.shared.domain.download.ExponentialBatchDownloadRetryPolicy
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadCoordinator
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadRemoteUseCase
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadTaskTerminator
import com.yy.myuko.shared.domain.download.usecase.BatchOrderAvailability
import com.yy.myuko.shared.domain.download.usecase.CacheDownloadedEpisodeDanmakuUseCase
import com.yy.myuko.shared.domain.download.usecase.DefaultBatchDownloadTaskStarter
import com.yy.myuko.shared.domain.download.usecase.DownloadClientParseResolver
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodeQualitiesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.download.usecase.LegacyImportUseCase
import com.yy.myuko.shared.domain.download.usecase.PaidDownloadRecoveryCoordinator
import com.yy.myuko.shared.domain.download.usecase.PauseCachingEpisodeUseCase
import com.yy.myuko.shared.domain.download.usecase.ResumeCachingEpisodeUseCase
import com.yy.myuko.shared.domain.download.usecase.RetryFailedDownloadUseCase
import com.yy.myuko.shared.domain.download.usecase.StartEpisodeDownloadUseCase
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Qualifiers keep the two CoroutineScope singletons apart, so recovery work and batch work each
 * get their own scope instead of sharing one binding.
 */
private val paidDownloadRecoveryScope = named("paidDownloadRecoveryScope")
private val batchDownloadScope = named("batchDownloadScope")

val DownloadDomainModule = module {
    single { GetDownloadEpisodesUseCase(get()) }
    single { GetDownloadQuotaUseCase(get()) }
    single { GetCacheListUseCase(get()) }
    // PlayUrlResolveUseCase is built inline rather than resolved, so this resolver owns its own
    // instance.
    single<DownloadClientParseResolver> {
        DownloadClientParseResolver(
            playUrlResolveUseCase = PlayUrlResolveUseCase(),
            playbackResolveRepository = get(),
        )
    }
    single<StartEpisodeDownloadUseCase> {
        StartEpisodeDownloadUseCase(
            downloadRepo = get(),
            videoRepository = get(),
            videoDownloadManager = get(),
            storageManager = get(),
            mediaLibraryRepository = get(),
            clientParseResolver = get(),
            identityGuard = getOrNull() ?: DownloadIdentityGuard.None,
        )
    }
    single { BatchDownloadTaskTerminator(get(), get()) }
    // The bind call lets a request for BatchDownloadTaskStarter return this same singleton, which
    // is how the coordinator's taskStarter can receive it.
    single {
        DefaultBatchDownloadTaskStarter(
            startEpisodeDownload = get(),
            videoDownloadManager = get(),
            videoCacheLookup = get(),
            taskTerminator = get(),
        )
    } bind BatchDownloadTaskStarter::class
    single {
        BatchDownloadRemoteUseCase(
            repository = get(),
            clientParseResolver = get(),
        )
    }
    single { CacheDownloadedEpisodeDanmakuUseCase(get()) }
    single { GetDownloadEpisodeQualitiesUseCase(get()) }
    single { PauseCachingEpisodeUseCase(get()) }
    single { ResumeCachingEpisodeUseCase(get()) }
    // SupervisorJob stops one failed child from cancelling its siblings, and onClose cancels the
    // scope when Koin closes; the safe call covers a null instance.
    single(paidDownloadRecoveryScope) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }.onClose { it?.cancel() }
    single {
        PaidDownloadRecoveryCoordinator(
            repository = get(),
            dao = get(),
            videoDownloadManager = get(),
            scope = get(paidDownloadRecoveryScope),
            clientParseResolver = get(),
        )
    }
    single {
        ExponentialBatchDownloadRetryPolicy()
    } bind BatchDownloadRetryPolicy::class
    single(batchDownloadScope) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }.onClose { it?.cancel() }
    single {
        // The preference is looked up once, when the coordinator is created. If it is absent, the
        // limit provider yields null and no change flow is passed.
        val downloadConcurrencyPreference = getOrNull<DownloadConcurrencyPreference>()
        BatchDownloadCoordinator(
            remote = get(),
            sessionStore = get(),
            taskStarter = get(),
            authRepository = get(),
            networkMonitor = get(),
            retryPolicy = get(),
            scope = get(batchDownloadScope),
            onEpisodeActivated = { key -> get<CacheDownloadedEpisodeDanmakuUseCase>()(key) },
            maxTaskLimitProvider = { downloadConcurrencyPreference?.effectiveLimit() },
            maxTaskLimitChanges = downloadConcurrencyPreference?.changes,
        )
    }
    // These three bindings all return the one coordinator instance, so control, starting and order
    // availability act on the same shared state.
    single<BatchDownloadControl> { get<BatchDownloadCoordinator>() }
    single<BatchDownloadStarter> { get<BatchDownloadCoordinator>() }
    single<BatchOrderAvailability> { get<BatchDownloadCoordinator>() }
    // batchDownloadControl resolves to the coordinator bound above, so task actions here go
    // through batch state as well as the download manager.
    single {
        DownloadTaskController(
            batchDownloadControl = get(),
            videoDownloadManager = get(),
        )
    }
    single {
        RetryFailedDownloadUseCase(
            batchDownloadControl = get(),
            videoDownloadManager = get(),
        )
    }
    single {
        LegacyImportUseCase(
            source = get(),
            dao = get(),
            appSettings = get(),
            legacyIdMapping = get(),
            libraryRepository = get(),
        )
    }
}
