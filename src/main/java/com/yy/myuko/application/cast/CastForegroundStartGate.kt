/*
 * Holds one atomic flag, set by onStartRequested and cleared by onServiceCreated. While it is set
 * and the service is not yet running, shouldSendStop returns false.
 */
package com.yy.myuko.application.cast

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 投屏前台服务的启动窗口：从请求拉起（[onStartRequested]）到服务 onCreate（[onServiceCreated]）之间不发停止，
 * 免得 startForegroundService 之后服务还没进前台就被停掉。
 */
internal class CastForegroundStartGate {
    private val startPending = AtomicBoolean(false)

    fun onStartRequested() {
        startPending.set(true)
    }

    fun onServiceCreated() {
        startPending.set(false)
    }

    /** 服务在跑，或没有待创建的拉起时才发停止。 */
    fun shouldSendStop(serviceRunning: Boolean): Boolean = serviceRunning || !startPending.get()
}
