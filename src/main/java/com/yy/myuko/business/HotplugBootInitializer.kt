package com.yy.myuko.business

import com.yy.myuko.business.hotplug.core.HotplugCoordinator
import com.yy.myuko.business.hotplug.di.HotplugModule
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.koin.KoinLifecycleExtender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hotplug BootInitializer —— 向 [KoinBootDSL] 注册 [HotplugModule]，Koin 运行后跑一次冷启热更流程。
 *
 * 与根目录的 BootInitializer 同形。
 */
val hotplugBootInitializer: KoinBootDSL.() -> Unit = {
    modules(HotplugModule)
    extenders(HotplugRunExtender)
}

/** Runs [HotplugCoordinator] once on a background coroutine when the boot reaches running. */
private object HotplugRunExtender : KoinLifecycleExtender {
    override fun doRunning(context: KoinBootContext) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            context.koin.scopeRegistry.rootScope.get<HotplugCoordinator>().run()
        }
    }
}
