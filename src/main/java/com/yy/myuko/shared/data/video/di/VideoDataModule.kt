/*
 * Registers the video data layer as Koin singletons: the API client, detail-page cache settings,
 * the snapshot repository, two strong-cache watchers, the download identity guard and the video
 * repository, most of them sharing the one snapshot repository.
 */
package com.yy.myuko.shared.data.video.di

import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.DownloadIdentityGuardImpl
import com.yy.myuko.shared.data.video.StrongCacheBackgroundExpiry
import com.yy.myuko.shared.data.video.StrongCacheMembershipWatcher
import com.yy.myuko.shared.data.video.VideoDetailSnapshotRepositoryImpl
import com.yy.myuko.shared.data.video.VideoRepositoryImpl
import com.yy.myuko.shared.data.video.api.VideoApi
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.data.video.local.VideoDetailPageCacheSettings
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val VideoDataModule = module {
    // getOrNull lets the client be built with null collaborators when no invoker or auth session
    // is registered, instead of failing resolution.
    single { VideoApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }

    singleOf(::VideoDetailPageCacheSettings)

    single {
        DetailFirstFrameSnapshots(
            detailPages = getOrNull<VideoDetailSnapshotRepository>(),
        )
    }

    single {
        VideoDetailSnapshotRepositoryImpl(
            settings = get<VideoDetailPageCacheSettings>(),
            authSessionManager = getOrNull<AuthSessionManager>(),
        )
    } bind VideoDetailSnapshotRepository::class

    single {
        StrongCacheBackgroundExpiry(
            appVisible = get<AppVisibilityTracker>().visible,
            snapshotRepository = get<VideoDetailSnapshotRepository>(),
        )
    }

    single {
        StrongCacheMembershipWatcher(
            membershipProvider = { get<MembershipRepository>().currentMembership },
            snapshotRepository = get<VideoDetailSnapshotRepository>(),
            settings = get<Settings.Factory>().create("strong_cache_membership"),
        )
    }

    single {
        DownloadIdentityGuardImpl(
            settingsFactory = get(),
            snapshotRepository = get(),
        )
    } bind DownloadIdentityGuard::class

    single {
        VideoRepositoryImpl(
            videoApi = get(),
            detailSnapshots = getOrNull<VideoDetailSnapshotRepositoryImpl>(),
        )
    } bind VideoRepository::class
}
