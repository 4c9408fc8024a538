package org.openani.mediamp

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import org.openani.mediamp.source.MediaData

/**
 * Base of a [MediampPlayer]: keeps the open media ([Data]) and the state, and leaves opening,
 * starting, stopping and closing to the implementation.
 */
abstract class AbstractMediampPlayer<D : AbstractMediampPlayer.Data>(
    parentCoroutineContext: CoroutineContext = EmptyCoroutineContext,
) : MediampPlayer {
    /** Lives until [close]; a child of the parent context's job, if any. */
    val backgroundScope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + parentCoroutineContext + SupervisorJob(parentCoroutineContext[kotlinx.coroutines.Job]),
    )

    /** The media that is open, with what releases it. */
    open class Data(
        open val mediaData: MediaData,
        open val releaseResource: () -> Unit,
    )

    override val playbackState: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState.READY)

    protected val openResource: MutableStateFlow<D?> = MutableStateFlow(null)

    private val mediaDataState = MutableStateFlow<MediaData?>(null)
    override val mediaData: StateFlow<MediaData?> get() = mediaDataState

    @Volatile
    private var closed = false

    /** Opens [data]; the returned [Data] is released when the media is replaced or stopped. */
    protected abstract suspend fun setDataImpl(data: MediaData): D

    /** Starts playing media opened by [setDataImpl]. */
    protected abstract suspend fun startPlayer(data: D)

    protected abstract fun stopPlaybackImpl()

    protected abstract fun closeImpl()

    override suspend fun setMediaData(data: MediaData) {
        check(!closed) { "Player is closed" }
        if (openResource.value?.mediaData == data) return
        stopPlayback()
        val opened = setDataImpl(data)
        openResource.value = opened
        mediaDataState.value = data
        startPlayer(opened)
    }

    override fun stopPlayback() {
        stopPlaybackImpl()
        openResource.getAndUpdateToNull()?.releaseResource?.invoke()
        mediaDataState.value = null
        playbackState.value = PlaybackState.READY
    }

    override fun close() {
        if (closed) return
        closed = true
        stopPlayback()
        closeImpl()
        backgroundScope.cancel()
    }

    private fun MutableStateFlow<D?>.getAndUpdateToNull(): D? {
        while (true) {
            val current = value
            if (compareAndSet(current, null)) return current
        }
    }
}
