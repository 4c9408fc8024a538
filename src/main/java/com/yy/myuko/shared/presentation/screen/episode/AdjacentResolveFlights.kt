/*
 * Keeps one adjacent-episode resolve per episode tag, so repeated requests can share it and an
 * episode switch can wait for it. launch and invalidateAll lock the instance, while await reads
 * the map under the same lock and waits outside it.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 相邻集解析的在途任务，按集 tag 单飞：同一集的解析可以并入在途的那一次，切集时也可等它落地。
 */
internal class AdjacentResolveFlights {
    /**
     * Finished entries stay in the map until launch replaces that tag or invalidateAll clears
     * everything.
     */
    private val flights = HashMap<String, Deferred<Either<PlaybackError, ResolvedPlaySource>>>()

    /**
     * [join] 时并入 [tag] 仍在途的解析；否则取消它，以 [start] 起一次新的。
     */
    @Synchronized
    fun launch(
        tag: String,
        join: Boolean,
        start: () -> Deferred<Either<PlaybackError, ResolvedPlaySource>>,
    ): Deferred<Either<PlaybackError, ResolvedPlaySource>> {
        val running = flights[tag]?.takeIf { it.isActive }
        if (running != null && join) return running
        // Without join, an active flight is cancelled before start() takes its place in the map.
        running?.cancel()
        return start().also { flights[tag] = it }
    }

    /** 等 [tag] 在途的解析落地；有且成功时为 true。 */
    suspend fun await(tag: String): Boolean {
        // A completed flight that is still in the map is awaited too, so a finished success
        // returns true at once.
        val flight = synchronized(this) { flights[tag] } ?: return false
        return try {
            flight.await().isRight()
        } catch (e: CancellationException) {
            // A flight cancelled under a waiting caller is a miss; the caller's own cancellation goes on.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    /** 取消并忘掉全部在途解析（账号变了，结果不能再用）。 */
    @Synchronized
    fun invalidateAll() {
        flights.values.forEach { it.cancel() }
        flights.clear()
    }
}
