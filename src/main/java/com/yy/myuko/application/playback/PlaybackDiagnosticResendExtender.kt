/*
 * Resends playback diagnostics in the background each time the lifecycle runs. doRunning starts
 * one IO coroutine that first waits for startup idle, then for the post-first-frame point, and
 * only then calls the resend use case. doStopping cancels that coroutine's job, which drops the
 * work wherever it has reached.
 */
package com.yy.myuko.application.playback

import arrow.core.Either

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.application.startup.awaitStartupPostFirstFrame
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticBootResend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 启动后后台补报播放诊断.
 *
 * 等启动空闲与首帧后执行, 不阻塞主流程.
 */
class PlaybackDiagnosticResendExtender : KoinLifecycleExtender {
    /**
     * Non-null from doRunning until doStopping clears it.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = s
        s.launch {
            awaitStartupIdle("PlaybackDiagnosticResend", context.koin)
            awaitStartupPostFirstFrame("PlaybackDiagnosticResend", 1)
            // A thrown exception becomes Left and is logged as a warning with the throwable. A
            // Right count of zero logs nothing.
            Either.catch {
                context.koin.get<PlaybackDiagnosticBootResend>().run()
            }
                .onRight { n -> if (n > 0) Logger.i { "播放诊断冷启动补报 $n 条" } }
                .onLeft { Logger.w(it) { "播放诊断冷启动补报异常" } }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    private companion object {
        val Logger = logger("PlaybackDiagnosticResend")
    }
}
