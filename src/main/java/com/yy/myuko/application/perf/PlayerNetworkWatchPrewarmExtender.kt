/*
 * Starts player prewarming in the background once the boot lifecycle is running, and stops it on
 * stopping. doRunning builds one IO scope and keeps it in scope. doStopping cancels that scope, so
 * if stopping comes within three seconds, the delayed Mao steps never run.
 */
package com.yy.myuko.application.perf

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 启动后后台预热播放器:
 * - 立即预热默认 NetworkWatch;
 * - 3s 后预热 Native Mao 与 Mao 缓存。
 */
class PlayerNetworkWatchPrewarmExtender : KoinLifecycleExtender {

    private companion object {
        private val log = logger("PlayerNetWatch")
    }

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // SupervisorJob keeps a failure in one launch from cancelling the other.
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = s
        s.launch {
            // A throw becomes a warning that logs only the exception class name.
            runCatching { MyukoGarlenexMediampPlayer.prewarmDefaultNetworkWatch(koin.get()) }
                .onFailure { log.w { "player_netwatch_prewarm failed: ${it::class.simpleName}" } }
        }
        s.launch {
            delay(3_000)
            runCatching { MyukoGarlenexMediampPlayer.prewarmMaoNative() }
                .onFailure { log.w { "mao_native_prewarm failed: ${it::class.simpleName}" } }
            // Still runs after a failed native prewarm, since each step has its own runCatching.
            runCatching { MyukoGarlenexMediampPlayer.prewarmMaoCache(koin.get()) }
                .onFailure { log.w { "mao_cache_prewarm failed: ${it::class.simpleName}" } }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }
}
