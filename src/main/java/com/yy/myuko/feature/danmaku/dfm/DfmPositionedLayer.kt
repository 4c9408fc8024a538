/*
 * Keeps positioned danmaku in a plain list and mirrors its size and a change counter into Compose
 * int states. Readers of size or version therefore recompose after changes. place converts
 * millisecond frame times to nanos, rejects items that have already expired, and calls makeRoom
 * when the list is at capacity. clear, remove, removeExpired and shift call sync only when the
 * list actually changed.
 */
package com.yy.myuko.feature.danmaku.dfm

import androidx.compose.runtime.mutableIntStateOf
import com.yy.myuko.feature.danmaku.api.PositionedDanmakuSpec
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import com.yy.myuko.feature.danmaku.ui.PositionedDanmaku

/**
 * 定位弹幕的 Compose 侧容器：保存 [PositionedDanmaku]，每次增删或平移后更新数量与版本状态以触发重绘。
 *
 * 容量上限 [MAX_VISIBLE_POSITIONED_DANMAKU] 条；满时先清掉过期的，再挤掉剩余时间最短的非自己弹幕。
 */
class DfmPositionedLayer {
    /**
     * danmaku returns this list object itself, so callers see later mutations through it.
     */
    private val items = mutableListOf<PositionedDanmaku>()
    // items 本身不是快照状态：每次修改后由 sync 写入这两个状态。
    private val countState = mutableIntStateOf(0)
    /**
     * Incremented on every sync, so a change shows up even when the count stays the same, such as
     * after shift or an evict-and-add.
     */
    private val versionState = mutableIntStateOf(0)

    val danmaku: List<PositionedDanmaku>
        get() = items

    val size: Int
        get() = countState.intValue

    val version: Int
        get() = versionState.intValue

    fun clear() {
        if (items.isEmpty()) return
        items.clear()
        sync()
    }

    fun place(
        presentation: DanmakuPresentation,
        spec: PositionedDanmakuSpec,
        startFrameTimeMillis: Long,
        currentFrameTimeMillis: Long,
    ): Boolean {
        val currentNanos = nanos(currentFrameTimeMillis)
        val next = PositionedDanmaku(
            presentation = presentation,
            spec = spec,
            startFrameTimeNanos = nanos(startFrameTimeMillis),
        )
        // An item already past its lifetime at the current frame is dropped without touching the
        // list.
        if (next.isExpired(currentNanos)) return false
        // makeRoom runs only at capacity, and the newcomer is rejected if it cannot free a slot.
        if (items.size >= MAX_VISIBLE_POSITIONED_DANMAKU && !makeRoom(next, currentNanos)) return false
        items.add(next)
        sync()
        return true
    }

    private fun makeRoom(next: PositionedDanmaku, currentNanos: Long): Boolean {
        // Expired items are removed first, which may free room without evicting anything live.
        items.removeAll { it.isExpired(currentNanos) }
        if (items.size < MAX_VISIBLE_POSITIONED_DANMAKU) return true
        // Self danmaku are never chosen; the candidate is the non-self item with the least
        // remaining time.
        val victimIndex = items.withIndex()
            .filter { !it.value.presentation.isSelf }
            .minByOrNull { it.value.remainingMillis(currentNanos) }
            ?.index
            ?: return next.presentation.isSelf
        // A non-self newcomer displaces the candidate only if the candidate has less time left.
        // Example: 800 ms left against the newcomer's 3000 ms evicts the candidate. A self
        // newcomer always evicts it.
        if (items[victimIndex].remainingMillis(currentNanos) >= next.remainingMillis(currentNanos) && !next.presentation.isSelf) {
            return false
        }
        items.removeAt(victimIndex)
        return true
    }

    fun remove(danmakuId: String): Boolean {
        val removed = items.removeAll { it.presentation.id == danmakuId }
        if (removed) sync()
        return removed
    }

    fun removeExpired(currentFrameTimeMillis: Long) {
        val currentNanos = nanos(currentFrameTimeMillis)
        if (items.removeAll { it.isExpired(currentNanos) }) sync()
    }

    /** 把所有弹幕的起始帧时间整体平移 [deltaMillis] 毫秒。 */
    fun shift(deltaMillis: Long) {
        if (deltaMillis == 0L || items.isEmpty()) return
        val deltaNanos = nanos(deltaMillis)
        // Items are rebuilt with every start moved by the same delta, so their relative order and
        // spacing are kept.
        val shifted = items.mapTo(ArrayList(items.size)) {
            PositionedDanmaku(it.presentation, it.spec, it.startFrameTimeNanos + deltaNanos)
        }
        items.clear()
        items.addAll(shifted)
        sync()
    }

    private fun sync() {
        countState.intValue = items.size
        // The increment reads intValue and writes it back through the state.
        versionState.intValue++
    }

    companion object {
        /** 毫秒转纳秒。 */
        fun nanos(millis: Long): Long = millis * 1_000_000L
    }
}

private const val MAX_VISIBLE_POSITIONED_DANMAKU = 200
