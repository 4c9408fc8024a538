package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.State

/**
 * 构造全屏请求入口：经 [resolveWide] 把原始意图折成 wide 后提交给 [queue]；
 * 返回 null（已排队）时调用 [onQueued]，否则把结果交给 [dispatch]。
 */
fun createFullscreenRequester(
    queue: FullscreenRequestQueue,
    switching: State<Boolean>,
    resolveWide: (Boolean) -> Boolean,
    dispatch: (Boolean) -> Unit,
    onQueued: () -> Unit,
): (Boolean) -> Unit = { landscape ->
    val wide = resolveWide(landscape)
    when (val item = queue.submit(wide, switching.value)) {
        // A null result means the request was queued rather than handed back for dispatch.
        null -> onQueued()
        else -> dispatch(item)
    }
}

/**
 * Fullscreen requests made while an episode switch runs wait here until it ends; only the latest
 * one is kept.
 */
class FullscreenRequestQueue {
    private var pending: Boolean? = null

    /** While [switching] the request waits and null comes back; otherwise [fullscreen] comes back for dispatch at once and a waiting one is dropped. */
    @Synchronized
    fun submit(fullscreen: Boolean, switching: Boolean): Boolean? {
        if (switching) {
            pending = fullscreen
            return null
        }
        pending = null
        return fullscreen
    }

    /** Once the switch is over, the waiting request if it still changes [isFull]; null while switching or when nothing waits. */
    @Synchronized
    fun drain(switching: Boolean, isFull: Boolean): Boolean? {
        if (switching) return null
        return take()?.takeIf { it != isFull }
    }

    /**
     * The waiting request after the switch took too long: applied only on a resumed page whose
     * playback did not fail, and only if it still changes [isFull]. The queue is empty afterwards.
     */
    @Synchronized
    fun drainOnTimeout(isFull: Boolean, resumed: Boolean, failed: Boolean): Boolean? {
        val request = take() ?: return null
        return request.takeIf { resumed && !failed && it != isFull }
    }

    @Synchronized
    fun clear() {
        pending = null
    }

    /** Drops a waiting request, as leaving fullscreen does. */
    fun cancel() = clear()

    private fun take(): Boolean? = pending.also { pending = null }
}
