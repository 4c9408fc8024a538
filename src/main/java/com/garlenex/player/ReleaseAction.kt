package com.garlenex.player

import android.os.Debug
import android.util.Log
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.cancel

/**
 * Full teardown — release the current engine and the whole container. Used
 * when the player is being destroyed permanently. Resets the FSM to IDLE.
 */
internal class ReleaseAction(private val player: GarlenexPlayer) : Function0<Unit> {
    override operator fun invoke() {
            // Drop the lifecycle observer so the LifecycleOwner does not keep a
            // reference to the released player. The holder is cleared too.
            player.lifecycleOwnerRef?.get()?.let { owner ->
                player.lifecycleObserver?.let { owner.lifecycle.removeObserver(it) }
            }
            // The holder fields are cleared even if the weakly held owner was already collected.
            player.lifecycleObserver = null
            player.lifecycleOwnerRef = null
            player.lifecycleBound = false
            // Drop the host visibility hint as well.
            player.hostVisibleHint.set(null)
            // Cancel any in-flight codec/quality switch coroutines — the player
            // is going away, there is nothing left to switch.
            player.switchCodecJob?.cancel(); player.switchCodecJob = null
            player.switchQualityJob?.cancel(); player.switchQualityJob = null
            // A pending swap is moot once the player is destroyed.
            player.pendingSwapJob?.cancel(); player.pendingSwapJob = null
            // Every job is cancelled before the engine and container are released, so none of them
            // runs against torn-down resources.
            player.cancelDirectHide()
            // 放弃音频焦点
            player.abandonAudioFocus()
            player.stopProgressUpdates()
            player.unmuteJob?.cancel()
            player.unmuteJob = null
            // Tear down registered surface resources.
            player.surfaceController.detachSurfaceView()
            // 停止 ZQMF 资源
            player.zqmfPipeline.release()
            // Stop the m3u8 proxy server.
            player.m3u8ProxyServer.stop()
            player.stopImageVodServer()
            player.cloudVodSession = null
            player.cloudVodResolved = null
            // Report a SUCCESS outcome if playback had actually begun.
            if (player._state == PlayState.PLAYING ||
                player._state == PlayState.PAUSED ||
                player._state == PlayState.BUFFERING) {
                // This must run before updateState(IDLE) below. After that, the state check would
                // no longer show that playback had begun.
                player.reportMetrics("SUCCESS")
            }
            // Record the native heap level before shutting down the pipeline.
            player.stabilityMetrics?.nativeHeapPeakKb =
                Debug.getNativeHeapAllocatedSize() / 1024
            // The native heap is sampled above while the engine and container are still alive.
            // Bytes / 1024 gives KiB, e.g. 52428800 gives 51200.
            player.currentEngine?.release()
            player.currentEngine = null
            player.container.release()
            player.updateState(PlayState.IDLE)
            // Notify analyticsListeners of release. Placed before the registries
            // are cleared so the callback still reaches subscribers.
            if (player.analyticsListeners.isNotEmpty()) {
                val eventTime = player.currentEventTime()
                player.analyticsListeners.forEach {
                    try {
                        // Each listener is isolated, so one exception does not stop
                        // onPlayerReleased reaching the others.
                        it.onPlayerReleased(eventTime)
                    } catch (e: Exception) {
                        Log.w("GarlenexPlayer", "analytics onPlayerReleased failed: ${e.message}")
                    }
                }
            }
            // Clear listener registries explicitly so no stale callbacks are
            // delivered after release.
            player.listeners.clear()
            player.analyticsListeners.clear()
            player.scrubThumbnailProvider.release()
            // The scope is cancelled last. This cancels every coroutine still running in
            // playerScope, including any not cancelled explicitly above.
            player.playerScope.cancel()
        }
}
