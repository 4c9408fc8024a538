/*
 * Counts finished prefetches and prefetches that got used, either in process memory or in Settings
 * that outlast a restart. Callers bump a counter with recordDone or recordUsed and read both
 * totals through counts. Every method of both classes is synchronized, so each read-then-write
 * increment finishes before another call on the same object starts.
 */
package com.yy.myuko.shared.data.prefetch

import com.russhwolf.settings.Settings

/** 预读命中计数的存放处：完成一次预读、用上一次预读各记一笔，读出当前 [PrefetchHitCounts]。 */
interface PrefetchHitStore {
    fun counts(): PrefetchHitCounts

    fun recordDone()

    fun recordUsed()
}

/** 进程内计数，重启归零。 */
class InMemoryPrefetchHitStore : PrefetchHitStore {
    /**
     * Swapped for a new copy on each increment, so a value returned earlier by counts never
     * changes afterwards.
     */
    private var counts = PrefetchHitCounts.ZERO

    @Synchronized
    override fun counts(): PrefetchHitCounts = counts

    @Synchronized
    override fun recordDone() {
        counts = counts.copy(done = counts.done + 1)
    }

    @Synchronized
    override fun recordUsed() {
        counts = counts.copy(used = counts.used + 1)
    }
}

/** 落在 [Settings] 里的计数，跨启动保留。 */
class SettingsPrefetchHitStore(settingsFactory: Settings.Factory) : PrefetchHitStore {
    private val store = settingsFactory.create("prefetch_hit")

    @Synchronized
    override fun counts(): PrefetchHitCounts = PrefetchHitCounts(store.getInt(DONE, 0), store.getInt(USED, 0))

    @Synchronized
    override fun recordDone() = store.putInt(DONE, store.getInt(DONE, 0) + 1)

    @Synchronized
    override fun recordUsed() = store.putInt(USED, store.getInt(USED, 0) + 1)

    private companion object {
        const val DONE = "v1:done"
        const val USED = "v1:used"
    }
}
