package com.yy.myuko.shared.presentation.screen.episode

/**
 * What the episode's media session reports: the position and duration in ms (-1 for both while
 * the duration is unknown) and the speed controllers move the position at (0 while held still).
 */
public data class EpisodeProgressReport(
    val positionMs: Long,
    val speed: Float,
    val durationMs: Long,
) {
    /** Seeking is offered once the duration is known. */
    val seekable: Boolean get() = durationMs > 0L
}

/** The session reports playing only while the screen has it active; a stopped screen reports paused. */
public fun mediaSessionReportsPlaying(sessionActive: Boolean, playing: Boolean): Boolean = sessionActive && playing

/**
 * Holds at most one live value for all its users: [acquire] makes a new one and lets the one held
 * before go; [release] lets a lease's value go, once. [onRelease] frees each value that is let go.
 */
internal class SingleLiveSessionSlot<T>(private val onRelease: (T) -> Unit) {
    /** One acquired value; [id] counts up from 0 with each acquire. */
    class Lease<T> internal constructor(val id: Int, val session: T) {
        /** False once the value was let go; a lease that is not live is no longer touched. */
        @Volatile
        var isLive: Boolean = true
            internal set
    }

    private var current: Lease<T>? = null
    private var nextId = 0

    @Synchronized
    fun acquire(create: () -> T): Lease<T> {
        current?.let { letGo(it) }
        return Lease(nextId++, create()).also { current = it }
    }

    @Synchronized
    fun release(lease: Lease<T>) {
        letGo(lease)
    }

    private fun letGo(lease: Lease<T>) {
        if (!lease.isLive) return
        lease.isLive = false
        if (current === lease) current = null
        onRelease(lease.session)
    }
}
