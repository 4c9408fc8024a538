/*
 * Starts the heartbeat scheduler on the running phase if Koin has one; this extender has no step
 * that stops it.
 */
package com.yy.myuko.application.heartbeat

import com.yy.myuko.api.heartbeat.HeartbeatScheduler
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender

/** 心跳：doRunning 时启动周期心跳（`api.heartbeat.enabled` 关闭时没有 [HeartbeatScheduler]，不启动）。 */
class HeartbeatExtender : KoinLifecycleExtender {
    override fun doRunning(context: KoinBootContext) {
        context.koin.getOrNull<HeartbeatScheduler>()?.start()
    }
}
