/*
 * Persists user danmaku setting changes one at a time, in the order they arrive, and triggers
 * config syncs. Mutations go into an unbounded channel, and `start()` launches the single loop
 * that saves them. Mutations sent before `start()` wait in the channel until then. Save failures
 * are logged and passed to `onSaveError`; the loop then moves on to the next mutation.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.usecase.SyncDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuConfigUseCase
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * 弹幕本地配置协调器：按顺序持久化用户设置变更，并在启动时同步服务端配置。
 */
class DanmakuLocalSettingsCoordinator(
    private val updateDanmakuConfigUseCase: UpdateDanmakuConfigUseCase,
    private val scope: CoroutineScope,
    private val syncDanmakuConfigUseCase: SyncDanmakuConfigUseCase,
    private val onSaveError: (DanmakuError) -> Unit,
) {
    private val logger = logger("DanmakuLocalSettingsCoordinator")
    /**
     * With unlimited capacity, `trySend` never fails for lack of room.
     */
    private val saveRequests = Channel<DanmakuConfigMutation>(Channel.UNLIMITED)
    private val started = atomic(false)

    fun onUserSettingsChanged(mutation: DanmakuConfigMutation) {
        // The result of `trySend` is ignored, so a send to a closed channel is dropped silently.
        saveRequests.trySend(mutation)
    }

    fun refreshFromServer() {
        scope.launch {
            // Calls the sync use case with `true`, whereas `start()` calls it with no argument.
            syncDanmakuConfigUseCase(true)
        }
    }

    fun start() {
        // The compare-and-set means repeated or concurrent calls still produce only one consumer
        // loop and one startup sync.
        if (!started.compareAndSet(expect = false, update = true)) return

        scope.launch {
            // Only one coroutine reads the channel, so saves never overlap and keep the order they
            // were sent.
            for (mutation in saveRequests) {
                // 已开始的保存不被取消打断
                withContext(NonCancellable) {
                    updateDanmakuConfigUseCase(mutation).onLeft { error ->
                        logger.w { "本地保存弹幕配置失败, UI 已生效但未落盘, 重进页面将回退持久化值: $error" }
                        onSaveError(error)
                    }
                }
            }
        }

        scope.launch {
            syncDanmakuConfigUseCase()
        }
    }

}
