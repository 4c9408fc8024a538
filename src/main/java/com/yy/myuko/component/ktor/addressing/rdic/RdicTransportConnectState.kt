package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * RDIC 传输的连通状态：[isDown] 为当前是否断开，[recoveryCount] 为断开后恢复的次数（页面据此重载）。
 */
object RdicTransportConnectState {
    private val down = MutableStateFlow(false)
    private val recoveries = MutableStateFlow(0)

    val isDown: StateFlow<Boolean> = down.asStateFlow()
    val recoveryCount: StateFlow<Int> = recoveries.asStateFlow()

    /** Deadline (monotonic ms) up to which startup calls wait for the first connect. */
    @Volatile
    var waitDeadlineMs: Long = 0L
        private set

    fun publishWaitDeadline(deadlineMs: Long) {
        waitDeadlineMs = deadlineMs
    }

    fun markDown() {
        down.value = true
    }

    /** Counts a recovery only when the transport was down. */
    fun markConnectedAfterOutage() {
        if (down.compareAndSet(true, false)) recoveries.value += 1
    }
}

/**
 * 启动期首次建链状态：传输启动后、首次连上之前 [isAwaitingFirstConnect] 为 true；没有 RDIC 传输时为 false。
 */
object RdicStartupConnectState {
    @Volatile
    var isAwaitingFirstConnect: Boolean = false

    fun isStartupConnectPending(): Boolean = isAwaitingFirstConnect
}
