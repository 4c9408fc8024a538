/*
 * A keyed, bounded set of background fetches for the detail page. prefetch starts one async job
 * per key in the given scope, take removes the slot and awaits it, and peek awaits it without
 * removing it. Every map access happens under a lock on the map, and awaiting happens outside that
 * lock. The oldest insertion is evicted first, and evicted or replaced jobs are cancelled.
 */
package com.yy.myuko.shared.data.video

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** 详情/目录预拉的日志。 */
internal val DetailPrefetchLogger = logger("DetailPrefetch")

/** 读取方取预拉槽的结果：没有、已完成、或等到了进行中的预拉。 */
enum class PrefetchTake(val label: String) {
    None("none"),
    Hit("hit"),
    HitInFlight("hit_inflight"),
}

/**
 * 按 key 的后台预拉槽：[prefetch] 在 [scope] 里起一次拉取（同 key 已有则不重起），
 * [take] 取走结果（进行中则等它），[peek] 只看不取。属主（owner）不同的结果不交给读取方。
 * 最多 [maxSlots] 个，超出时丢最早的。
 */
class VideoDetailPrefetchSlots<T>(
    private val scope: CoroutineScope,
    private val maxSlots: Int = 4,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    // owner is compared by equality, so a null owner only matches null.
    private class Slot<T>(val owner: String?, val startedAtMs: Long, val job: Deferred<T>)

    // A LinkedHashMap keeps insertion order. Putting an existing key again does not move it, so a
    // replaced slot keeps its original place in the eviction order.
    private val slots = LinkedHashMap<String, Slot<T>>()

    /** 起一次预拉；同 key 同属主的预拉已在槽里时返回 false。 */
    fun prefetch(key: String, owner: String?, fetch: suspend () -> T): Boolean {
        synchronized(slots) {
            val existing = slots[key]
            // For the same key and the same owner, the running or finished job is kept and no new
            // fetch starts.
            if (existing != null && existing.owner == owner) return false
            // Another owner's job is cancelled before its slot is replaced.
            existing?.job?.cancel()
            slots[key] = Slot(owner, nowMs(), scope.async { fetch() })
            // For example, with maxSlots 4, adding a fifth key removes the earliest-inserted key
            // and cancels its job.
            while (slots.size > maxSlots) {
                val first = slots.keys.first()
                slots.remove(first)?.job?.cancel()
            }
        }
        return true
    }

    /** 取走 key 的结果；[onTake] 报告取的情况、距预拉开始的毫秒数、取时是否还在进行。 */
    suspend fun take(
        key: String,
        owner: String?,
        onTake: (outcome: PrefetchTake, sincePrefetchMs: Long, inFlight: Boolean) -> Unit = { _, _, _ -> },
    ): T? {
        // The slot is removed before the owner check, so a slot belonging to another owner is also
        // dropped, and its job is cancelled.
        val slot = synchronized(slots) { slots.remove(key) }
        if (slot == null || slot.owner != owner) {
            slot?.job?.cancel()
            onTake(PrefetchTake.None, -1L, false)
            return null
        }
        val inFlight = !slot.job.isCompleted
        // sincePrefetchMs is measured from the start of the prefetch. For example, a slot started
        // at 1000 and taken at 1250 gives 250.
        onTake(if (inFlight) PrefetchTake.HitInFlight else PrefetchTake.Hit, nowMs() - slot.startedAtMs, inFlight)
        // A job that failed or was cancelled yields null instead of an exception.
        return runCatching { slot.job.await() }.getOrNull()
    }

    /** 等进行中的预拉并看结果，不取走。 */
    suspend fun peek(key: String, owner: String?): T? {
        // Another owner's slot is left in place, and the result is null.
        val slot = synchronized(slots) { slots[key] }?.takeIf { it.owner == owner } ?: return null
        return runCatching { slot.job.await() }.getOrNull()
    }
}
