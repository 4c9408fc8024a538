/*
 * Stands in for a real danmaku render host. It draws nothing, and instead records sends, pins,
 * pause toggles and removals in a bounded queue, plus a top reservation per owner, all under one
 * lock. replayTo later moves everything to a real host in one atomic drain, with reservations
 * before ops in their original order, and leaves this host empty.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.ui.DanmakuPlaceholderHost
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost

/**
 * Placeholder host that does not render anything itself. Operations issued to it are buffered
 * until [replayTo] is called with a real host.
 */
internal class DeferredDanmakuHost(
    val tag: String,
) : DanmakuPlaceholderHost {

    sealed interface Op {
        data class Send(val danmaku: DanmakuPresentation) : Op
        data class Pin(val danmakuId: String?) : Op
        data class TogglePaused(val danmakuId: String?) : Op
        data class Remove(val danmakuId: String) : Op
    }

    private val lock = Any()
    private val ops = ArrayDeque<Op>()
    /**
     * Keeps one height per owner in insertion order, and topReservedPx reports the largest, or 0
     * when there are none.
     */
    private val reserved = LinkedHashMap<String, Int>()
    /**
     * Counts the ops evicted by the 32-op cap since the last replay, and is used only for logging.
     */
    private var dropped = 0

    override val topReservedPx: Int
        get() = synchronized(lock) { reserved.values.maxOrNull() ?: 0 }

    override val fixedPresentDurationMillis: Long
        get() = 5000L

    override fun setPaused(paused: Boolean) { /* no-op */ }
    /**
     * Always returns false, and nothing is buffered through this path.
     */
    override suspend fun trySend(
        presentation: DanmakuPresentation,
        videoPlaybackTimeMs: Long,
        displayWidthPx: Int,
        durationMs: Long,
        playbackSpeed: Float,
    ): Boolean = false

    /**
     * Drops a send whose danmaku id is already queued, but an id that was evicted by the cap or
     * drained by a replay can be queued again.
     */
    override suspend fun send(presentation: DanmakuPresentation) {
        val newId = presentation.danmaku.id
        val duplicated = synchronized(lock) {
            val dup = ops.any { it is Op.Send && it.danmaku.danmaku.id == newId }
            if (!dup) bufferOp(Op.Send(presentation))
            dup
        }
        if (duplicated) {
            log.i { "dm_host_pool defer_send_dedupe tag=$tag id=$newId" }
            return
        }
    }

    /**
     * Removes only queued sends, so pins, toggles, removals and reservations still remain for
     * replay.
     */
    override suspend fun clear() {
        synchronized(lock) {
            ops.removeAll { it is Op.Send }
        }
    }

    override fun toggleDanmakuPaused(danmakuId: String?) = bufferOp(Op.TogglePaused(danmakuId))
    override fun pinDanmaku(danmakuId: String?) = bufferOp(Op.Pin(danmakuId))
    override fun removeDanmakuById(danmakuId: String) = bufferOp(Op.Remove(danmakuId))
    /**
     * A height of zero or less removes the owner's reservation instead of storing it.
     */
    override fun reserveTop(owner: String, heightPx: Int) {
        synchronized(lock) {
            if (heightPx <= 0) {
                reserved.remove(owner)
            } else {
                reserved[owner] = heightPx
            }
        }
    }
    override suspend fun repopulate(
        items: List<DanmakuPresentation>,
        videoPlaybackTimeMs: Long,
    ) { /* no-op */ }
    override fun release() { /* no-op */ }

    /**
     * With 32 ops queued, adding one makes 33, so the oldest is removed and dropped becomes 1.
     */
    private fun bufferOp(op: Op) {
        synchronized(lock) {
            ops.addLast(op)
            // Keep at most 32 buffered ops; the oldest are dropped and counted.
            while (ops.size > 32) {
                ops.removeFirst()
                dropped++
            }
        }
    }

    /**
     * Drains every buffered operation, atomically clears the buffer, and forwards them to
     * [host]. Reservations are replayed first. Calling repeatedly is safe — after the first call
     * the queue is empty.
     */
    internal suspend fun replayTo(host: DanmakuRenderHost) {
        // State is copied and reset under the lock, and the host is called only after the lock is
        // released, because host.send suspends and cannot run inside synchronized.
        val snapshot: Triple<List<Op>, Map<String, Int>, Int>
        synchronized(lock) {
            snapshot = Triple(ops.toList(), reserved.toMap(), dropped)
            ops.clear()
            reserved.clear()
            dropped = 0
        }
        val (drained, reservedSnapshot, droppedCount) = snapshot
        // Reservations are applied first, so the real host already holds the top space when the
        // replayed sends arrive.
        for ((owner, heightPx) in reservedSnapshot) {
            host.reserveTop(owner, heightPx)
        }
        drained.forEach { op ->
            when (op) {
                is Op.Send -> host.send(op.danmaku)
                is Op.TogglePaused -> host.toggleDanmakuPaused(op.danmakuId)
                is Op.Pin -> host.pinDanmaku(op.danmakuId)
                is Op.Remove -> host.removeDanmakuById(op.danmakuId)
            }
        }
        // Logs only when the replay moved or dropped something, so empty replays stay silent.
        if (drained.isNotEmpty() || reservedSnapshot.isNotEmpty() || droppedCount > 0) {
            log.i {
                val sends = drained.count { it is Op.Send }
                "dm_host_pool defer_replay tag=$tag ops=${drained.size} sends=$sends " +
                    "reserves=${reservedSnapshot.size} dropped=$droppedCount " +
                    "host=${host.hashCode()}"
            }
        }
    }

    /** Whether the host still has buffered ops or pending reservations. */
    internal fun hasPending(): Boolean =
        synchronized(lock) { ops.isNotEmpty() || reserved.isNotEmpty() }

    companion object {
        private val log = logger("EpisodeDanmakuHostPool")
    }
}
