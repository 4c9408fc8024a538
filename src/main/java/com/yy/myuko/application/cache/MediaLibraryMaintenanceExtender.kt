/*
 * Runs three maintenance steps once the app reaches its running phase: migrate play history, wait
 * until startup is idle, backfill the media library, then collect old media snapshots. All steps
 * run in order inside one coroutine on a private scope. Each step fetches its use case from the
 * Koin root scope only when it runs. A failed step is logged as a warning and the next step still
 * runs. Stopping cancels the scope and clears it.
 */
package com.yy.myuko.application.cache

import arrow.core.Either

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.media.usecase.BackfillMediaLibraryUseCase
import com.yy.myuko.shared.domain.media.usecase.GcMediaSnapshotsUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.MigratePlayHistoryUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 启动期媒体库维护：
 *  1. 迁移播放历史；
 *  2. 等待启动空闲后回填媒体库；
 *  3. 清理媒体快照。
 * 全部跑在 IO 调度器，进 running 阶段后启动，stopping 时取消。
 * 每一步失败只记录警告，不影响后续步骤。
 */
class MediaLibraryMaintenanceExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // The scope is kept in the field so that doStopping can cancel it.
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = s
        s.launch {
            // The use case is fetched inside Either.catch, so a missing binding is logged like a
            // failed migration.
            Either.catch {
                val migrate: MigratePlayHistoryUseCase = context.koin.scopeRegistry.rootScope.get()
                migrate()
            }.onLeft { t ->
                logger.w(t) { "PlayHistoryMigration failed: ${t.message}" }
            }
            // Migration runs before this wait; backfill and snapshot collection run only after
            // startup reaches idle.
            awaitStartupIdle("MediaLibraryMaintenance", context.koin)
            Either.catch {
                val backfill: BackfillMediaLibraryUseCase = context.koin.scopeRegistry.rootScope.get()
                backfill()
            }.onLeft { t ->
                logger.w(t) { "MediaLibraryBackfill failed: ${t.message}" }
            }
            Either.catch {
                val gc: GcMediaSnapshotsUseCase = context.koin.scopeRegistry.rootScope.get()
                gc()
            }.onLeft { t ->
                logger.w(t) { "MediaSnapshotGc failed: ${t.message}" }
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling ends whichever step or idle wait is pending. Clearing the field lets a later
        // doRunning start a fresh scope.
        scope?.cancel()
        scope = null
    }

    private companion object {
        val logger = logger("MediaLibraryMaintenance")
    }
}
