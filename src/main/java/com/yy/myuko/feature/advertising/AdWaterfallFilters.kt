package com.yy.myuko.feature.advertising

import com.windmill.sdk.WMWaterfallFilter
import com.windmill.sdk.WindMillAd

/**
 * 按广告位的瀑布流下发排除过滤，单一出口、双来源共存。
 *
 * 把 ToBid [WMWaterfallFilter] 的管理收敛到一处，
 * 避免两个来源（强制来源 / 熔断）各自增删 filter 造成“后加盖掉先加”的覆盖问题。
 *
 * 设计要点：
 * 1) **单一出口**：`excluded[placementId][source] -> Set<Int>`，每次改动都按全量重建该广告位的 filter。
 * 2) **双来源共存**：外部强制来源 + 内部熔断，互不覆盖。
 * 3) **自管账本**：[installed] 记录已写入 ToBid 的广告位，重建前先移除旧 filter。
 * 4) **清除路径**：通过 `removeFilterWithPlacementIds(placementId)` 清该广告位 filter。
 * 5) **失败回滚**：重建失败时恢复该来源的旧值。
 */
object AdWaterfallFilters {

    /**
     * 过滤来源类型：
     * - [ForceSource]：外部强制来源；
     * - [Breaker]：内部熔断来源。
     */
    enum class Source {
        ForceSource,
        Breaker
    }

    /**
     * ToBid 执行侧接口。
     */
    interface Sink {
        /** 安装：按广告位写入其应被排除的渠道 id 列表。 */
        fun install(placementId: String, excludedChannelIds: List<String>)

        /** 移除：清除该广告位的全部排除项。 */
        fun remove(placementId: String)
    }

    /** 真实 ToBid 执行器：每广告位安装/移除 [WMWaterfallFilter]。 */
    object ToBidSink : Sink {
        override fun install(placementId: String, excludedChannelIds: List<String>) {
            WindMillAd.sharedAds().addFilter(
                WMWaterfallFilter(placementId).apply {
                    `in`("channelId", excludedChannelIds)
                },
            )
        }

        override fun remove(placementId: String) {
            WindMillAd.sharedAds().removeFilterWithPlacementIds(placementId)
        }
    }

    /** 当前 Sink，默认 [ToBidSink]。 */
    @Volatile
    private var sink: Sink = ToBidSink

    /**
     * 临界区：[excluded] 读写与 [apply] 的全量重建必须串行化，
     * 否则并发时后来的 [apply] 可能迟到执行，把“最新”的移除/安装倒清成旧状态。
     */
    private val lock = Any()

    /** 单一数据源：广告位 -> 来源 -> 应被排除的渠道 id 集合。 */
    private val excluded = mutableMapOf<String, MutableMap<Source, Set<Int>>>()

    /** 自管 id 账本：仅记录本类实际写入 ToBid 的广告位。 */
    private val installed = mutableSetOf<String>()

    /**
     * 把某广告位 [placementId] 上来自 [source] 的排除项整体替换为 [channelIds]，
     * 并按两来源合并结果重建 ToBid filter；传空集即清除该来源。
     */
    fun set(placementId: String, source: Source, channelIds: Set<Int>): Boolean = synchronized(lock) {
        val perSource = excluded.getOrPut(placementId) { mutableMapOf() }
        val previous = perSource[source]
        // An empty set removes the source key, so get and excludedFor report nothing for it and
        // the merged set drops its ids.
        if (channelIds.isEmpty()) perSource.remove(source) else perSource[source] = channelIds
        val applied = apply(placementId)
        if (!applied) {
            // Put back the source's earlier set, or drop the key if there was none, so a failed
            // apply leaves this map as it was before the call.
            if (previous == null) perSource.remove(source) else perSource[source] = previous
        }
        applied
    }

    /** 仅清除某来源的排除项，清除后若同广告位无任何来源则 remove ToBid filter。 */
    fun clear(placementId: String, source: Source): Boolean = set(placementId, source, emptySet())

    /** 当前某广告位的“合并排除集合”（两来源并集），不暴露内部结构。 */
    fun excludedFor(placementId: String): Set<Int> = synchronized(lock) {
        // This is the union of both sources, with duplicates collapsed. It is the same set that
        // apply installs.
        excluded[placementId]?.values?.flatten()?.toSet() ?: emptySet()
    }

    /** 当前某广告位的单一来源排除集合。 */
    fun get(placementId: String, source: Source): Set<Int> = synchronized(lock) {
        excluded[placementId]?.get(source).orEmpty()
    }

    /** 只重建本广告位的 ToBid filter。*/
    private fun apply(placementId: String): Boolean {
        // The sorted set removes ids that both sources share and fixes the order. For example,
        // ForceSource {3, 1} with Breaker {1, 5} installs "1", "3", "5".
        val merged = excluded[placementId]?.values?.flatten()?.toSortedSet().orEmpty()
        // Any exception from the sink makes apply return false, and set then rolls back its map
        // entry.
        return runCatching {
            if (placementId in installed) {
                sink.remove(placementId)
                // The ledger is updated right after removal, so a later install failure does not
                // leave it naming a filter that is already gone.
                installed -= placementId
            }
            // When the merged set is empty, the placement ends with no filter and is left out of
            // installed.
            if (merged.isNotEmpty()) {
                sink.install(placementId, merged.map { it.toString() })
                installed += placementId
            }
        }.onFailure { e ->
            toBidDebugLogger.w("waterfall filter apply failed, placementId=$placementId, excluded=$merged: ${e.message}")
        }.isSuccess
    }

}
