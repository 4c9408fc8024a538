/*
 * Checks how TimeBasedDanmakuSession turns a flow of playback times into events: the first tick
 * and any seek back emit Repopulate with everything already due, later forward ticks emit Add for
 * each danmaku passed since the last tick with how late it was, and a new session can continue
 * from another's position without repeats.
 */
package com.yy.myuko.feature.danmaku.api

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeBasedDanmakuSessionTest {
    /**
     * Builds a white, normal-lane danmaku with the given id at the given millisecond time.
     */
    private fun dm(id: String, at: Long) =
        DanmakuInfo(id, DanmakuContent(at, 0xFFFFFF, "t$id", DanmakuLocation.NORMAL), isSelf = false)

    /**
     * The input is out of time order, and d lies far beyond every tick, so it never shows.
     */
    private fun session() = TimeBasedDanmakuSession.create(
        sequenceOf(dm("c", 3_000), dm("a", 1_000), dm("b", 2_000), dm("d", 20_000)),
        Dispatchers.Unconfined,
        priorityOf = { 0 },
    )

    @Test
    fun firstTickRepopulatesThenTicksAddWhatWasPassed() = runBlocking {
        val events = session().at(flowOf(1_500.milliseconds, 2_100.milliseconds, 3_200.milliseconds), { 1f }, null)
            .events.toList()
        // The first tick at 1.5 s repopulates with everything due by then, which is only a.
        val repopulate = events[0] as DanmakuEvent.Repopulate
        assertEquals(listOf("a"), repopulate.list.map { it.id })
        val added = events.drop(1).map { (it as DanmakuEvent.Add).danmaku.id }
        // b is due by 2.1 s and c by 3.2 s, each added on the tick that passes it.
        assertEquals(listOf("b", "c"), added)
        // c was due at 3000 ms and emitted at 3200 ms, so it is 200 ms late.
        assertEquals(200L, (events.last() as DanmakuEvent.Add).lateMillis)
    }

    @Test
    fun seekBackRepopulatesAndContinuationResumesWithoutRepeats() = runBlocking {
        val s = session()
        val events = s.at(flowOf(3_100.milliseconds, 1_200.milliseconds), { 1f }, null).events.toList()
        // A first tick at 3.1 s and a jump back to 1.2 s both repopulate.
        assertTrue(events.all { it is DanmakuEvent.Repopulate })
        // After the seek back only a is due.
        assertEquals(listOf("a"), (events[1] as DanmakuEvent.Repopulate).list.map { it.id })

        // The new session takes its starting point from the first session's continuation.
        val next = TimeBasedDanmakuSession.create(
            sequenceOf(dm("a", 1_000), dm("b", 2_000)), Dispatchers.Unconfined, { 0 },
            continueFrom = s::continuation,
        )
        val resumed = next.at(flowOf(2_500.milliseconds), { 1f }, null).events.toList()
        // At 2.5 s it adds only b; a is not emitted again.
        assertEquals(listOf("b"), resumed.map { (it as DanmakuEvent.Add).danmaku.id })
    }
}
