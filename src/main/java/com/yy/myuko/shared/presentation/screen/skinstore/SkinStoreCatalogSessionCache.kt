/*
 * Keeps the session's skin catalog behind a generation token. A loader reads generation() before
 * fetching and passes that value to put. If invalidate() ran in between, put rejects the result,
 * so an older load cannot bring back data that was just cleared.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.domain.benefit.CatalogCheckPoints
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.locks.SynchronizedObject
import kotlinx.atomicfu.locks.synchronized
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 皮肤商店商品目录进程内缓存。[cached] 先取 [entry]，未命中时回落 [snapshot] 的
 * [AccountSnapshot.peek]，并记录快照命中情况与耗时。
 * [isFresh] 由 [CatalogCheckPoints] 按日键与 epoch 判定缓存是否仍新鲜。
 *
 * [put] 仅在传入令牌与当前 [generation] 一致时写入，并镜像到 [snapshot]；
 * [invalidate] 自增令牌、清空 [entry] 与 [snapshot]，并发 [invalidations] 通知。
 * [clear] 只清 [entry]，不广播。
 */
class SkinStoreCatalogSessionCache(
    private val dayKey: () -> Long = CatalogCheckPoints::dayKey,
    private val snapshot: AccountSnapshot<List<SkinsConfig>>? = null,
) {
    class Entry(val list: List<SkinsConfig>, val day: Long, val epoch: Long)

    @Volatile private var entry: Entry? = null

    /**
     * Only invalidate changes this, and put compares against it under the lock. For example, a
     * loader reads 3, invalidate moves it to 4, and put(list, 3) then returns false.
     */
    private val generation = atomic(0L)

    private val lock = SynchronizedObject()

    fun generation(): Long = generation.value

    fun cached(): List<SkinsConfig>? =
        entry?.list ?: snapshot?.let { t ->
            val mark = kotlin.time.TimeSource.Monotonic.markNow()
            t.peek().also { v -> com.yy.myuko.shared.data.cache.SnapshotSeedTrace.record("skinStoreCatalog", v != null, mark.elapsedNow().inWholeMilliseconds) }
        }

    fun isFresh(): Boolean {
        val cur = entry ?: return false
        return CatalogCheckPoints.isFresh(cur.day, cur.epoch, dayKey())
    }

    fun put(list: List<SkinsConfig>, expectedGeneration: Long): Boolean {
        return synchronized(lock) {
            if (expectedGeneration != generation.value) return@synchronized false
            entry = Entry(list, dayKey(), CatalogCheckPoints.epoch())
            snapshot?.submit(value = list)
            true
        }
    }

    fun clear() { entry = null }

    /**
     * This has no replay and one buffer slot, so tryEmit does not suspend while the slot is free.
     * Collectors that subscribe later miss earlier signals.
     */
    private val _invalidations = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val invalidations: SharedFlow<Unit> = _invalidations

    fun invalidate() {
        synchronized(lock) {
            generation.incrementAndGet()
            entry = null
            snapshot?.update { null }
        }
        // This is emitted after the lock is released, so collectors see the entry already cleared.
        _invalidations.tryEmit(Unit)
    }

    companion object
}
