/*
 * Ties the decoy traffic engine to the boot lifecycle: it starts on running and stops on stopping.
 * Both steps are skipped when Koin has no engine bound.
 */
package com.yy.myuko.application.decoy

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.data.decoy.DecoyTrafficEngine

/** 诱饵流量：Running 时启动 engine（其协程作用域由 data 模块持有），Stopping 时停下。 */
class DecoyTrafficExtender : KoinLifecycleExtender {
    override fun doRunning(context: KoinBootContext) {
        context.koin.getOrNull<DecoyTrafficEngine>()?.start()
    }

    override fun doStopping(context: KoinBootContext) {
        context.koin.getOrNull<DecoyTrafficEngine>()?.stop()
    }
}
