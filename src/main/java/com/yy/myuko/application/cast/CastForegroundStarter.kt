package com.yy.myuko.application.cast

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger

/**
 * 投屏前台服务触发器：按需拉起 / 停止 [CastForegroundService]。
 * 服务未在跑时每次调用 [ensureRunning] 都会重试拉起，不因一次失败丢掉整段保活。
 */
object CastForegroundStarter {

    private val castAutoPlayLogger: Logger = logger("CastAutoPlay")
    private val startGate = CastForegroundStartGate()

    /**
     * 服务尚未在跑就拉起；已在跑则不重复 startForegroundService（避免每次状态广播都发）。
     * 拉起失败只记录警告，不抛给调用方，下次调用时重试。
     */
    fun ensureRunning(context: Context) {
        // isRunning turns true only in onCreate, so calls made before then send the start again.
        // An already started service is not created twice.
        if (!CastForegroundService.isRunning.value) {
            try {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context.applicationContext, CastForegroundService::class.java),
                )
                // Recorded only when startForegroundService did not throw.
                startGate.onStartRequested()
                castAutoPlayLogger.d { "请求拉起投屏前台服务" }
            } catch (cause: Exception) {
                castAutoPlayLogger.w { "启动投屏前台服务失败，将在下一次状态刷新时重试: $cause" }
            }
        }
    }

    /** 前台服务 onCreate 回调：通知启动闸门服务已创建。 */
    fun onServiceCreated() {
        startGate.onServiceCreated()
    }

    /**
     * 由启动闸门判定是否发 stop：启动窗口内不发，服务进前台后按会话态自停。
     */
    fun stop(context: Context) {
        // While a start is pending and onCreate has not yet run, no stop is sent. The service
        // stops itself once the session is not Connected.
        if (!startGate.shouldSendStop(CastForegroundService.isRunning.value)) {
            castAutoPlayLogger.d { "投屏前台服务启动中，不发停止；服务进前台后按会话状态自停" }
            return
        }
        castAutoPlayLogger.d { "主动停止投屏前台服务" }
        context.applicationContext.stopService(
            Intent(context.applicationContext, CastForegroundService::class.java),
        )
    }
}
