/*
 * Holds per-id +1 records shared between tap handling and per-frame badge drawing. begin, onResult
 * and clear change state under one lock, while floorOf and isPressed read the published map
 * without taking it. A caller calls begin before sending its request and onResult once afterwards,
 * because an id stays in inFlight, and so cannot be evicted, until onResult or clear removes it.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold

import com.yy.myuko.shared.presentation.screen.episode.danmaku.CrossThreadUiValue

/**
 * 折叠弹幕 +1 的本地记录：[floors] 承载 id→+1 后次数，经 [CrossThreadUiValue] 发布，
 * 按帧读取即可切换按下态；[order] 记写入顺序供淘汰；[inFlight] 为请求进行中的 id。
 */
object FoldPlusOneBook {
    // check-then-set 与容量淘汰须在同一把锁内完成。
    private val lock = Any()

    private val floors = CrossThreadUiValue<Map<String, Int>>(emptyMap()) // id → 加后次数

    private val order = ArrayDeque<String>() // 写序（插入序）——承载最旧淘汰
    private val inFlight = LinkedHashSet<String>() // 请求进行中的 id，不参与淘汰

    /** id→加后次数；null = 尚未 +1。 */
    fun floorOf(id: String): Int? = floors.value[id]

    fun isPressed(id: String): Boolean = floors.value[id] != null

    /** 容量上限：达上限时淘汰一半。 */
    private const val CAP = 256
    private const val EVICT = CAP / 2

    /** 按写入顺序淘汰至多 [n] 条不在请求中的最旧记录。 */
    private fun evictOldest(n: Int) {
        val it = order.iterator()
        val dropped = LinkedHashSet<String>()
        while (it.hasNext() && dropped.size < n) {
            val oid = it.next()
            if (oid !in inFlight) {
                it.remove()
                dropped.add(oid)
            }
        }
        if (dropped.isNotEmpty()) {
            // Removals are batched into a single update, so readers see one new map rather than
            // several partial ones.
            floors.update { it - dropped }
        }
    }

    /**
     * 记录一次 +1 的开始，同步置态后再由调用方发请求。
     * @return 仅首次 true；记录的次数为 [count] + 1。
     */
    fun begin(
        id: String,
        count: Int,
    ): Boolean =
        synchronized(lock) {
            // dedup + 容量钳同在锁内。
            if (floors.plainValue[id] != null) return false
            // Once 256 records exist, the next begin drops up to 128 of the oldest ids not in
            // flight before adding the new one; if every record is in flight, none is dropped.
            if (floors.plainValue.size >= CAP) evictOldest(EVICT)
            floors.update { it + (id to count + 1) }
            order.addLast(id)
            inFlight.add(id)
            true
        }

    /** 清空全部记录。 */
    fun clear() {
        synchronized(lock) {
            floors.set(emptyMap())
            order.clear()
            inFlight.clear()
        }
    }

    /**
     * 请求返回：结束请求中状态；失败则撤销该 id 的记录。
     */
    fun onResult(
        id: String,
        ok: Boolean,
    ) {
        synchronized(lock) {
            // Taking the id out of inFlight first means a successful record becomes evictable from
            // this point on.
            inFlight.remove(id)
            if (!ok) {
                floors.update { it - id }
                order.remove(id)
            }
        }
    }
}
