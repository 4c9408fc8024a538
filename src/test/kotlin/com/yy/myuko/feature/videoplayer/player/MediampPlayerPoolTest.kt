/*
 * Drives MediampPlayerPool with fake players that add themselves to a shared list when closed. The
 * pool gives one player per tag and closes the others on releaseAllExcept. It keeps one standby
 * player tied to a tag, and setStandbyPlayable returns false until a standby for that tag exists.
 */
package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState
import org.openani.mediamp.features.playerFeaturesOf
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.source.MediaData

class MediampPlayerPoolTest {
    /**
     * Players the pool has closed, in the order they were closed.
     */
    private val closed = mutableListOf<MediampPlayer>()

    private inner class FakePlayer : MediampPlayer {
        override val impl: Any = Unit
        override val playbackState = MutableStateFlow(PlaybackState.READY)
        override val mediaData = MutableStateFlow<MediaData?>(null)
        override val mediaProperties = MutableStateFlow<MediaProperties?>(null)
        override val currentPositionMillis = MutableStateFlow(0L)
        override val features = playerFeaturesOf()
        override fun getCurrentPositionMillis(): Long = 0L
        override suspend fun setMediaData(data: MediaData) {}
        override fun pause() {}
        override fun resume() {}
        override fun seekTo(positionMillis: Long) {}
        override fun stopPlayback() {}
        override fun close() {
            closed += this
        }
    }

    private fun player(): MediampPlayer = FakePlayer()

    @Test
    fun playersPerTagAndOneStandby() {
        // The pool calls this factory for each new player it creates.
        val pool = MediampPlayerPool(::player)
        val a = "a"
        val b = "b"
        val pa = pool.acquire(a)
        // Acquiring the same tag again returns the player already held.
        assertSame(pa, pool.acquire(a))
        val pb = pool.acquire(b)
        assertTrue(b in pool)

        pool.releaseAllExcept(a)
        // Only b's player was closed; a's player stays in the pool.
        assertEquals(listOf(pb), closed)
        // peek gives null for the released tag, while get on a still returns the kept player.
        assertNull(pool.peek(b))
        assertSame(pa, pool[a])

        // The standby belongs to one tag; taking a new one closes the old.
        assertFalse(pool.setStandbyPlayable(a, Playable.Remote("https://cdn.test/a.m3u8", emptyMap())))
        val s1 = pool.acquireStandby(a)
        // The standby was taken for a, so peeking it for b yields null.
        assertNull(pool.peekStandby(b))
        // A second standby for the same tag is a new player, and the previous one gets closed.
        val s2 = pool.acquireStandby(a)
        assertNotSame(s1, s2)
        assertTrue(s1 in closed)
        assertTrue(pool.setStandbyPlayable(a, Playable.Remote("https://cdn.test/a.m3u8", emptyMap())))
    }
}
