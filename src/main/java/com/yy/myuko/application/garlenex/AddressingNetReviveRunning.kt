/*
 * Feeds the online-state flow from the network monitor into AddressingNetworkRevive, and returns
 * at once if the monitor lookup throws or yields null. Collecting suspends the caller until that
 * flow ends or is cancelled.
 */
package com.yy.myuko.application.garlenex

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.ktor.addressing.AddressingClientSlot
import com.yy.myuko.component.ktor.addressing.AddressingNetworkRevive
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor

/**
 * 取 monitor，按在线状态驱动 net-revive；client 通过 slot 懒加载获取。
 *
 * Monitor 取不到直接返回。Client 取不到时 state 为 null，forceResolve 不做任何事。
 */
internal suspend fun runAddressingNetRevive(context: KoinBootContext) {
    val monitor = runCatching {
        context.koin.scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()
    }.getOrNull() ?: return

    // lazy looks up the slot once, on the first state or forceResolve call, and keeps that result,
    // including a null from a failed lookup.
    val clientRef = lazy {
        runCatching { context.koin.scopeRegistry.rootScope.getOrNull<AddressingClientSlot>()?.client }.getOrNull()
    }
    val revive = AddressingNetworkRevive(
        state = { clientRef.value?.state?.value },
        onForceResolve = { clientRef.value?.forceResolve() },
        onLog = { msg -> AddressingNetReviveExtender.Logger.i { msg } },
    )
    monitor.isOnline.collect(AddressingNetReviveCollector(revive))
}
