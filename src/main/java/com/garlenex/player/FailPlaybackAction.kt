package com.garlenex.player

import kotlin.jvm.functions.Function0

/**
 * Immediate-stop error path. Stops the engine and resets the fallback manager
 * instead of retrying. Skipped if the request has been superseded, so a stale
 * request's error can't flip the current state.
 */
internal class FailPlaybackAction(private val requestId: PlaybackRequestId, private val player: GarlenexPlayer, private val error: GarlenexError) : Function0<Unit> {
    override operator fun invoke() {
            // NONE never counts as live. A superseded id must not stop the engine or change state
            // that now belongs to a newer request.
            if (requestId == PlaybackRequestId.NONE || !player.isCurrent(requestId)) return
            // Cancel any pending swap, codec/quality switch and unmute coroutines
            // this failed request may have spawned.
            player.pendingSwapJob?.cancel()
            player.switchCodecJob?.cancel()
            player.switchQualityJob?.cancel()
            player.unmuteJob?.cancel()
            // 1. Mark the request as terminated.
            player.terminatedRequestId = requestId
            // 2. Stop the progress updates.
            player.stopProgressUpdates()
            // 3. 立即停止原有 engine，不进行回退
            player.currentEngine?.stop()
            // 4. Reset fallback manager for next attempt
            player.container.fallbackManager.reset()
            // 放弃音频焦点
            player.abandonAudioFocus()
            player.updateState(PlayState.ERROR, requestId)

            // The request-scoped event goes to the flow and to every listener, whatever request is
            // active.
            val ev = RequestScopedPlayEvent.Error(requestId, error)
            player._requestEvents.tryEmit(ev)
            player.listeners.forEach { player.emitRequestScoped(it, ev) }
            // The plain onError is sent only while this request is still the active one, so a
            // stale failure can't surface as a current error.
            if (requestId == player._activeRequestId) {
                player.listeners.forEach { it.onError(error) }
            }
            player.dispatchAnalytics { l, et -> l.onPlayerError(et, error) }
            player.container.tracer.log("playback_aborted", "code=${error.code}")
        }
}
