/*
 * Registers the play-history domain use cases with Koin, each as a singleton whose constructor
 * arguments are filled by get(). Koin infers the type of each get() from the constructor parameter
 * it fills and resolves it when the singleton is first created, not when the module loads. The
 * merged-page use case takes five other use cases registered here as inputs. Any type that no
 * loaded module declares makes that creation fail.
 */
package com.yy.myuko.shared.domain.playhistory.di

import com.yy.myuko.shared.domain.playhistory.usecase.CleanOldHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ClearAllHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.DeleteSelectedHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.FetchCloudHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetCurrentUserDeleteTombstoneVideoIdsUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetLocalVideoHistoriesUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetRecentHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetRecentVideoHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.MigratePlayHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ObserveCurrentUserDeleteTombstoneVideoIdsUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.PlayHistoryBatchFlusher
import com.yy.myuko.shared.domain.playhistory.usecase.ResolveHistoryEntryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ResolveSeriesEntrySeasonUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.RetryPendingPlayHistorySyncUseCase
import org.koin.dsl.module

/**
 * Because resolution is deferred, the order of these declarations does not matter. A use case may
 * be listed before the ones it depends on.
 */
val PlayHistoryDomainModule = module {
    single { GetRecentHistoryUseCase(get()) }
    single { GetRecentVideoHistoryUseCase(get()) }
    single { FetchCloudHistoryUseCase(get()) }
    single { GetCurrentUserDeleteTombstoneVideoIdsUseCase(get()) }
    single {
        ObserveCurrentUserDeleteTombstoneVideoIdsUseCase(
            playHistoryRepository = get(),
            authRepository = get(),
        )
    }
    single { GetLocalVideoHistoriesUseCase(get()) }
    // Named arguments tie each get() to one parameter, so reordering the constructor parameters
    // cannot swap two dependencies.
    single {
        GetMergedPlayHistoryPageUseCase(
            getLocalVideoHistoriesUseCase = get(),
            getRecentVideoHistoryUseCase = get(),
            fetchCloudHistoryUseCase = get(),
            getCurrentUserDeleteTombstoneVideoIdsUseCase = get(),
            observeCurrentUserDeleteTombstoneVideoIdsUseCase = get(),
            authRepository = get(),
            networkReachability = get(),
        )
    }
    single { MigratePlayHistoryUseCase(get()) }
    single { CleanOldHistoryUseCase(get()) }
    single { DeleteSelectedHistoryUseCase(get()) }
    single { ClearAllHistoryUseCase(get()) }
    // Both positional get() calls take their types from the constructor's first and second
    // parameters, in order.
    single { RetryPendingPlayHistorySyncUseCase(get(), get()) }
    single { PlayHistoryBatchFlusher(get()) }
    single { ResolveHistoryEntryUseCase(get()) }
    single { ResolveSeriesEntrySeasonUseCase(get()) }
}
