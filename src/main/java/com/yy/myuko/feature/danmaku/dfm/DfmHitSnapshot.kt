/*
 * Keeps the hit boxes from the last real drawn frame, ordered with the last drawn on top, together
 * with that frame's time. It can slide boxes sideways by stored per-id speeds. of builds a
 * snapshot from drawn danmaku and derives speeds by comparing positions with the previous
 * snapshot. advancedTo extrapolates to a later time, sameAs tells whether a frame matches so
 * rebuilding can be skipped, and candidates gives the filtered, ordered list for hit testing.
 */
package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.ui.DanmakuHitTarget
import master.flame.danmaku.danmaku.model.BaseDanmaku

/**
 * 一帧的 DFM 命中快照：上一真实绘制帧的命中目标（绝对左/顶 + 宽/高）与其时钟时刻。可按速度×dt
 * **外推位置**。
 *
 * 速度来自与上一快照的**位置差分**（钳 ±3 px/ms 剔除人工跳变）。
 */
internal class DfmHitSnapshot(
    val entries: List<DanmakuHitTarget>,
    val frameTimeMs: Long,
    private val velocities: Map<String, Float> = emptyMap(), // id → px/ms 横向速度；无条目 = 0
) {
    /**
     * Only nonzero speeds are stored, so a missing id reads as 0.
     */
    fun vxOf(id: String): Float = velocities[id] ?: 0f

    /**
     * 候选列表：滤掉 [removedIds] 中的 id，再交由 [orderDfmHitCandidates] 排序。
     */
    fun candidates(removedIds: Set<String>, firstKey: String?, secondKey: String?): List<DanmakuHitTarget> {
        // Skips copying the list when nothing has been removed.
        val base = if (removedIds.isEmpty()) entries else entries.filter { it.id !in removedIds }
        return orderDfmHitCandidates(base, firstKey, secondKey)
    }

    /** 外推到 [nowMs] 后的命中列表（dt 钳到 300 ms，防后台长暂停一帧越界）。 */
    fun advancedTo(nowMs: Long): DfmHitSnapshot {
        // Example: frame 1000 and now 1500 give dt 300. A now earlier than the frame gives 0, and
        // the snapshot is returned unchanged.
        val dt = (nowMs - frameTimeMs).coerceIn(0L, 300L).toFloat()
        if (dt == 0f || velocities.isEmpty()) return this
        return DfmHitSnapshot(entries.map { t ->
            val vx = vxOf(t.id)
            // Only left moves. The result keeps the speeds, so it can be advanced again from
            // nowMs.
            if (vx == 0f) t else DanmakuHitTarget(t.danmaku, t.left + vx * dt, t.top, t.width, t.height)
        }, nowMs, velocities)
    }

    /** 最近一真实绘制帧与本快照逐条一致（底帧未变则快照也未变）。 */
    fun sameAs(drawn: List<BaseDanmaku>): Boolean {
        var i = 0
        for (d in drawn) {
            // Untagged or zero-size danmaku are skipped without using up an entry.
            val t = d.tag as? DfmDanmakuTag ?: continue
            val w = d.paintWidth - 2f * t.effectPadPx
            val h = d.cacheHeight() - 2f * t.effectPadYPx
            if (w <= 0f || h <= 0f) continue
            if (i >= entries.size) return false
            val e = entries[i++]
            // Exact float comparison, so any sub-pixel move counts as a change.
            if (e.left != d.left + t.effectPadPx || e.top != d.top + t.effectPadYPx || e.width != w || e.height != h || e.id != t.presentation.danmaku.id) return false
        }
        // If fewer boxes were drawn than there are entries, the frames differ.
        return i == entries.size
    }

    companion object {
        val EMPTY = DfmHitSnapshot(emptyList(), 0L)

        /**
         * 由一真实绘制帧构建快照：同 id 的目标合并（后来者覆盖并移到序尾）；速度按与 [prev] 的位置差分。
         */
        fun of(drawn: List<BaseDanmaku>, nowMs: Long, prev: DfmHitSnapshot): DfmHitSnapshot {
            if (drawn.isEmpty()) return EMPTY
            val merged = LinkedHashMap<String, DanmakuHitTarget>(drawn.size)
            for (d in drawn) {
                val t = dfmHitTargetOf(d) ?: continue
                // Example: drawn A, B, A keeps order B, A with the later A box.
                merged.remove(t.id); merged[t.id] = t // 移到序尾 =「后者居上」序
            }
            if (merged.isEmpty()) return EMPTY
            return DfmHitSnapshot(ArrayList(merged.values), nowMs, velocitiesOf(merged.values, nowMs, prev))
        }

        /**
         * 与 [prev] 位置差分 → id→速度（px/ms，绝对钳 ±3 剔人工跳变，仅存非零）。采样间隔 ≥ 8 ms 才更新，
         * 否则沿用 prev 速度。纯函数。
         */
        internal fun velocitiesOf(entries: Collection<DanmakuHitTarget>, nowMs: Long, prev: DfmHitSnapshot): Map<String, Float> {
            // Without previous positions there is nothing to difference against, so all speeds are
            // 0.
            if (prev.entries.isEmpty()) return emptyMap()
            val dt = nowMs - prev.frameTimeMs
            // Despite its name, the map holds previous left positions, not speeds.
            val prevVelocity = prev.entries.associate { it.id to it.left } // 复用一份：差分查上轮 x
            var out: HashMap<String, Float>? = null
            for (t in entries) {
                val prevLeft = prevVelocity[t.id] ?: continue
                var vx = prev.vxOf(t.id)
                if (dt >= 8L) {
                    // Example: left 500→470 over 10 ms gives -3 px/ms, while a 100 px jump in 10
                    // ms clamps from 10 to 3.
                    val raw = ((t.left - prevLeft) / dt).coerceIn(-3f, 3f)
                    // 非零平滑（防单帧毛刺被整额跟读）；0（静止/暂停）= 立即清零
                    vx = if (vx == 0f || raw == 0f) raw else (vx + raw) / 2f
                }
                // Example: a stored -2 and a raw -3 smooth to -2.5. When dt is under 8 ms,
                // including negative dt, the old speed is kept.
                if (vx == 0f) continue
                (out ?: HashMap<String, Float>().also { out = it })[t.id] = vx
            }
            // A null map means no id had a nonzero speed.
            return out ?: emptyMap()
        }
    }
}
