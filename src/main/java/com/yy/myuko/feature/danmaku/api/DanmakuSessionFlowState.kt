/*
 * Holds the danmaku session state that several threads read and write: the current list, the last
 * time advanced to, the ids already shown, a carry buffer and admission counters. A lastTime of
 * INFINITE marks that a refill is needed. requestRepopulate sets that marker and drops
 * continueFrom, while continuation() snapshots lastTime and shownIds so another session can pick
 * up from the same point. Thresholds, distances, speed and visibility are passed as lambdas, so
 * each use reads the current value.
 */
package com.yy.myuko.feature.danmaku.api

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow

/** 多线程共享的会话状态；跨线程读写的字段为 volatile。 */
internal class DanmakuSessionFlowState(
    list: List<DanmakuInfo>,
    val repopulateThreshold: () -> kotlin.time.Duration = { 3.seconds },
    val repopulateDistance: () -> kotlin.time.Duration,
    val repopulateMaxCount: Int = 40,
    /** 自发弹幕的可见距离，默认为 [repopulateDistance] 的一半。*/
    val selfVisibleDistance: () -> kotlin.time.Duration = { repopulateDistance() / 2 },
    val fixedVisibleMillis: () -> Long = { 5000L },
    val playbackSpeed: () -> Float = { 1f },
    val priorityOf: (DanmakuInfo) -> Int,
    val admissionBudgetPerTick: Int = 4,
    val serverSelfPerSecond: Int = 2,
    onDebugStat: ((DanmakuSessionDebugStat) -> Unit)? = null,
    @JvmField var freshStart: Boolean = false,
    @Volatile var startShift: DanmakuStartShift? = null,
    /** 续接来源；[requestRepopulate] 会清空它。 */
    @Volatile internal var continueFrom: (() -> DanmakuContinuation)? = null,
) {
    internal var admitTicks: Long = 0
    @JvmField var emptySinceRefill: Boolean = false
    @JvmField var resumeSnapGraceTicks: Int = 0
    @JvmField var zeroLateUpToMillis: Long = Long.MIN_VALUE
    @JvmField var lastIndex: Int = -1

    @Volatile var list: List<DanmakuInfo> = list
    @Volatile var curTimeShared: kotlin.time.Duration = kotlin.time.Duration.INFINITE

    internal val pendingAppends = MutableStateFlow<List<DanmakuInfo>>(emptyList())
    internal val shownIds = HashSet<String>()
    internal val carry = ArrayList<DanmakuInfo>()
    internal val selfAdmittedTicks = ArrayDeque<Long>()

    /**
     * 上一次推进到的时间；[kotlin.time.Duration.INFINITE] 表示需要重填（见 [requestRepopulate]）。
     */
    @Volatile var lastTime: kotlin.time.Duration = kotlin.time.Duration.INFINITE

    internal fun continuation(): DanmakuContinuation? {
        val t = lastTime
        // INFINITE means nothing has been advanced since the last refill request, so there is no
        // position to resume from.
        if (t == kotlin.time.Duration.INFINITE) return null
        // The copy runs while other threads may be changing shownIds; if copying fails, the result
        // is null, the same as having no position.
        val ids = runCatching { HashSet(shownIds) }.getOrNull() ?: return null
        return DanmakuContinuation(
            t.inWholeMilliseconds, ids,
            resumeSnapGraceTicks, emptySinceRefill)
    }

    fun requestRepopulate() {
        // continueFrom is cleared together with the marker so the next refill does not resume from
        // an older snapshot.
        continueFrom = null
        lastTime = kotlin.time.Duration.INFINITE
    }

    fun updateList(newList: List<DanmakuInfo>) {
        list = newList
    }

    // 调试计数：仅在 onDebugStat 非空时创建，否则为 null。
    internal val seekDebug = onDebugStat?.let { DanmakuSeekDebugCounter(it) }
}
