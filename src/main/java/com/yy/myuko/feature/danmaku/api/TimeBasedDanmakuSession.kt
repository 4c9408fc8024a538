package com.yy.myuko.feature.danmaku.api

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The danmaku of one episode, played along a position. */
interface DanmakuCollection {
    /** A session that follows [progress] and emits what to show; [playbackSpeed] is read each tick. */
    fun at(
        progress: Flow<Duration>,
        playbackSpeed: () -> Float,
        onDebugStat: ((DanmakuSessionDebugStat) -> Unit)?,
    ): DanmakuSession

    /** Adds [items] the user just sent, as already shown; false when no session can take them. */
    fun appendShown(items: List<DanmakuInfo>): Boolean
}

/** The events of one run over a collection. */
interface DanmakuSession {
    val events: Flow<DanmakuEvent>

    /** The next tick sends all visible danmaku again (the host lost them). */
    fun requestRepopulate()
}

/**
 * Danmaku sorted by play time. Each position tick emits [DanmakuEvent.Add] for the danmaku whose
 * time was passed since the last tick; a seek (a jump back, or forward by more than the
 * repopulate threshold) or a repopulate request emits one [DanmakuEvent.Repopulate] with the
 * danmaku of the last stretch instead. A continuation resumes where an earlier session stood,
 * without showing its danmaku again.
 */
class TimeBasedDanmakuSession private constructor(
    list: List<DanmakuInfo>,
    private val coroutineContext: CoroutineContext,
    private val priorityOf: (DanmakuInfo) -> Int,
    private val fixedVisibleDurationMillis: Long,
    private val chunkLabel: String?,
    private val freshStartAtZero: Boolean,
    val startShift: DanmakuStartShift?,
    private val continueFrom: (() -> DanmakuContinuation)?,
) : DanmakuCollection {
    @Volatile
    private var list: List<DanmakuInfo> = list

    @Volatile
    private var state: DanmakuSessionFlowState? = null

    /** A fresh start that has not had its first tick yet. */
    val isFreshStartPending: Boolean
        get() = freshStartAtZero && (state?.lastTime ?: Duration.INFINITE) == Duration.INFINITE

    /** Where the current session stands; position 0 with nothing shown before its first tick. */
    fun continuation(): DanmakuContinuation =
        state?.continuation() ?: DanmakuContinuation(0L, emptySet(), 0, emptySinceRefill = false)

    override fun appendShown(items: List<DanmakuInfo>): Boolean {
        val s = state ?: return false
        val merged = DanmakuCollections.withInserted(list, items)
        list = merged
        s.updateList(merged)
        synchronized(s.shownIds) { items.forEach { s.shownIds.add(it.id) } }
        return true
    }

    override fun at(
        progress: Flow<Duration>,
        playbackSpeed: () -> Float,
        onDebugStat: ((DanmakuSessionDebugStat) -> Unit)?,
    ): DanmakuSession {
        val s = DanmakuSessionFlowState(
            list,
            repopulateDistance = { (fixedVisibleDurationMillis.coerceAtLeast(3_000L) * playbackSpeed()).toLong().milliseconds },
            fixedVisibleMillis = { fixedVisibleDurationMillis },
            playbackSpeed = playbackSpeed,
            priorityOf = priorityOf,
            onDebugStat = onDebugStat,
            freshStart = freshStartAtZero,
            startShift = startShift,
            continueFrom = continueFrom,
        )
        state = s
        val events = flow {
            progress.collect { now -> tick(s, now)?.forEach { emit(it) } }
        }.flowOn(coroutineContext)
        return object : DanmakuSession {
            override val events: Flow<DanmakuEvent> = events

            override fun requestRepopulate() = s.requestRepopulate()
        }
    }

    private fun tick(s: DanmakuSessionFlowState, now: Duration): List<DanmakuEvent>? {
        val speed = s.playbackSpeed()
        val items = s.list
        val resume = s.continueFrom
        if (resume != null) {
            s.continueFrom = null
            val c = resume()
            synchronized(s.shownIds) { s.shownIds.addAll(c.shownIds) }
            s.resumeSnapGraceTicks = c.resumeSnapGraceTicks
            s.emptySinceRefill = c.emptySinceRefill
            s.lastTime = c.timeMillis.milliseconds
        }
        val last = s.lastTime
        s.lastTime = now
        s.curTimeShared = now
        if (last == Duration.INFINITE || now < last || now - last > s.repopulateThreshold()) {
            // A fresh start backfills a window scaled by the speed; a seek, the repopulate distance.
            val from = if (s.freshStart) {
                now - DanmakuCollections.freshStartBackfillWindowMillis(speed).milliseconds
            } else {
                now - s.repopulateDistance()
            }
            s.freshStart = false
            val nowMs = now.inWholeMilliseconds
            val fromMs = from.inWholeMilliseconds
            val start = DanmakuCollections.lowerBoundByTime(items, fromMs)
            val end = DanmakuCollections.lowerBoundByTime(items, nowMs + 1)
            val visible = items.subList(start, end).takeLast(s.repopulateMaxCount)
            synchronized(s.shownIds) {
                s.shownIds.clear()
                visible.forEach { s.shownIds.add(it.id) }
            }
            s.lastIndex = end - 1
            s.emptySinceRefill = visible.isEmpty()
            return listOf(DanmakuEvent.Repopulate(visible, nowMs, speed))
        }
        val start = DanmakuCollections.lowerBoundByTime(items, last.inWholeMilliseconds + 1)
        val end = DanmakuCollections.lowerBoundByTime(items, now.inWholeMilliseconds + 1)
        if (start >= end) return null
        val out = ArrayList<DanmakuEvent>(end - start)
        for (i in start until end) {
            val d = items[i]
            val fresh = synchronized(s.shownIds) { s.shownIds.add(d.id) }
            if (!fresh) continue
            val late = (now.inWholeMilliseconds - d.playTimeMillis).coerceAtLeast(0L)
            out.add(DanmakuEvent.Add(d, s.priorityOf(d), late, speed))
        }
        s.lastIndex = end - 1
        if (out.isNotEmpty()) s.emptySinceRefill = false
        return out
    }

    override fun toString(): String = "TimeBasedDanmakuSession(size=${list.size}, chunk=$chunkLabel)"

    companion object {
        fun create(
            danmaku: Sequence<DanmakuInfo>,
            coroutineContext: CoroutineContext,
            priorityOf: (DanmakuInfo) -> Int,
            fixedVisibleDurationMillis: Long = 5_000L,
            chunkLabel: String? = null,
            freshStartAtZero: Boolean = false,
            startShift: DanmakuStartShift? = null,
            continueFrom: (() -> DanmakuContinuation)? = null,
        ): TimeBasedDanmakuSession {
            val sorted = danmaku.sortedBy { it.playTimeMillis }.toList()
            val placed = startShift?.placed(sorted)?.sortedBy { it.playTimeMillis } ?: sorted
            return TimeBasedDanmakuSession(
                placed, coroutineContext, priorityOf, fixedVisibleDurationMillis,
                chunkLabel, freshStartAtZero, startShift, continueFrom,
            )
        }
    }
}
